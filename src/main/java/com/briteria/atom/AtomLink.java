/*
 * Holds the attributes of a single link and renders them as an empty element. href is always
 * written, and every other attribute only when it is non-null.
 */
package com.briteria.atom;

public class AtomLink extends AtomElement
{
  private String href; // required
  private String rel; // if not present, then alternate (!)
  private String type;
  private String hreflang;
  private String title;
  /**
   * Kept as a string and written back verbatim, so it is never checked to be numeric.
   */
  private String length;

  public AtomLink(String href)
  {
    this.href = href;
  }

  public String getHref()
  {
    return this.href;
  }

  public void setHref(String href)
  {
    this.href = href;
  }

  public String getHreflang()
  {
    return this.hreflang;
  }

  public void setHreflang(String hreflang)
  {
    this.hreflang = hreflang;
  }

  public String getLength()
  {
    return this.length;
  }

  public void setLength(String length)
  {
    this.length = length;
  }

  public String getRel()
  {
    return this.rel;
  }

  public void setRel(String rel)
  {
    this.rel = rel;
  }

  public String getTitle()
  {
    return this.title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getType()
  {
    return this.type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  /*
   * From AtomElement
   */
  public String getAttributesString()
  {
    String chainAttrs = super.getAttributesString();
    // Attributes appear in a fixed order: href, rel, type, hreflang, title, length. For example,
    // href "a&b" with rel "self" gives ` href="a&amp;b" rel="self" `.
    String myAttrs = chainAttrs + "href=\"" + escapeXml(getHref()) + "\" ";
    if (getRel() != null)
      myAttrs += "rel=\"" + escapeXml(getRel()) + "\" ";
    if (getType() != null)
      myAttrs += "type=\"" + escapeXml(getType()) + "\" ";
    if (getHreflang() != null)
      myAttrs += "hreflang=\"" + escapeXml(getHreflang()) + "\" ";
    if (getTitle() != null)
      myAttrs += "title=\"" + escapeXml(getTitle()) + "\" ";
    if (getLength() != null)
      myAttrs += "length=\"" + escapeXml(getLength()) + "\" ";
    return myAttrs;
  }

  /**
   * An empty content string makes AtomElement.toString emit a self-closing link tag.
   */
  public String getContentString()
  {
    return "";
  }

}
