package com.briteria.atom;

/**
 * Immutable. Out-of-line content of a <content> element.
 *
 */
public class AtomOutOfLineEntryContent extends AtomElement
  implements AtomEntryContent
{
  private final String type;
  private final String iri;

  /**
   *
   * @param iri the location of the content
   * @param mediaType the media type, may be null
   */
  public AtomOutOfLineEntryContent(String iri, String mediaType)
  {
    this.iri = iri;
    this.type = mediaType;
  }

  public String getType()
  {
    return this.type;
  }

  public String getContent()
  {
    return this.iri;
  }

  public boolean isInline()
  {
    return false;
  }

  /*
   * From AtomElement
   */
  public String getAttributesString()
  {
    String chainAttrs = super.getAttributesString();
    String myAttrs = chainAttrs;
    if (getType() != null)
      myAttrs += "type=\"" + escapeXml(getType()) + "\" ";
    myAttrs += "src=\"" + escapeXml(getContent()) + "\" ";
    return myAttrs;
  }

  private static String escapeXml(String value)
  {
    if (value == null)
      return null;
    StringBuffer buf = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&apos;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  public String getContentString()
  {
    return "";
  }
}
