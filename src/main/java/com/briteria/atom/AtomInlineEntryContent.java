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

  /**
   * Returned unescaped, so the content goes into the XML as given. A null content makes toString
   * throw, and an empty one yields a self-closing tag.
   */
  public String getContentString()
  {
    return getContent();
  }

}
