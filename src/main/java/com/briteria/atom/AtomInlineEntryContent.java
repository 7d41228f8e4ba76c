package com.briteria.atom;

/**
 * Immutable. Inline content of a <content> element.
 *
 */
public class AtomInlineEntryContent extends AtomElement
  implements AtomEntryContent
{
  private final String type;
  private final String content;

  /**
   *
   * @param mediaType the media type, may be null
   * @param base64Content the inline content
   */
  public AtomInlineEntryContent(String mediaType, String base64Content)
  {
    this.type = mediaType;
    this.content = base64Content;
  }

  public String getType()
  {
    return this.type;
  }

  public String getContent()
  {
    return this.content;
  }

  public boolean isInline()
  {
    return true;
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
    return getContent();
  }

}
