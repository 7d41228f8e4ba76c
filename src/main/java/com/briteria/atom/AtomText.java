package com.briteria.atom;

/** Defines a text construct (Section 3.1): title, summary, rights, subtitle. */
public class AtomText extends AtomElement
{
  private String type; // text, html or xhtml
  private String content;

  public AtomText(String type, String content)
  {
    this.type = type;
    this.content = content;
  }

  public String getType()
  {
    return this.type;
  }

  public String getContent()
  {
    return this.content;
  }

  /*
   * From AtomElement
   */
  public String getAttributesString()
  {
    String chainAttrs = super.getAttributesString();
    if (getType() != null && getType().length() > 0)
      chainAttrs += "type=\"" + getType() + "\" ";
    return chainAttrs;
  }

  public String getContentString()
  {
    return (this.content == null) ? "" : this.content;
  }

}
