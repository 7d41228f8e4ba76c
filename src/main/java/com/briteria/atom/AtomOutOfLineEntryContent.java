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
    // The src is always written, after the optional type. The empty content below makes toString
    // emit a self-closing content tag, so the IRI appears only in src.
    myAttrs += "src=\"" + escapeXml(getContent()) + "\" ";
    return myAttrs;
  }

  public String getContentString()
  {
    return "";
  }
}
