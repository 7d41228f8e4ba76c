/*
 * Base class for every Atom element, providing xml:lang and xml:base inheritance through a parent
 * link and serialization to an XML string. Subclasses supply getContentString and may extend
 * getAttributesString. toString(tagName) combines the two.
 */
package com.briteria.atom;

public abstract class AtomElement
{
  /**
   * Set by the containing element when a child is added. getLang and getBase walk this chain
   * upward until they find a value.
   */
  private AtomElement parent;
  private String lang;
  private String base;

  protected void setParent(AtomElement parent)
  {
    this.parent = parent;
  }
  /**
   * Returns the language of this element, inherited from the parent element
   * if none is set here.
   * @return null, if there is none and the parent element doesn't set it either
   */
  public String getLang()
  {
    if (this.lang != null)
      return this.lang;
    if (this.parent == null)
      return null;
    return parent.getLang();
  }

  public void setLang(String lang)
  {
    // An empty string clears the local value, so the language is inherited from the parent again.
    if ("".equals(lang))
      this.lang = null;
    else
      this.lang = lang;
  }

  public String getBase()
  {
    if (this.base != null)
      return this.base;
    if (this.parent == null)
      return null;
    return this.parent.getBase();
  }

  public void setBase(String base)
  {
    this.base = base;
  }

  public String getAttributesString()
  {
    // Only locally set values are written. Inherited ones are left for the ancestor that owns
    // them.
    String attrs = "";
    if (this.base != null)
      attrs += "xml:base=\"" + escapeXml(this.base) + "\" ";
    if (this.lang != null)
      attrs += "xml:lang=\"" + escapeXml(this.lang) + "\" ";
    return attrs;
  }

  protected static String escapeXml(String value)
  {
    if (value == null)
      return null;
    // Each of the five XML special characters becomes its entity. For example, `a<"b">` becomes
    // `a&lt;&quot;b&quot;&gt;`.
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

  public abstract String getContentString();

  /**
   * @param tagName the tag name of the element
   */
  public String toString(String tagName)
  {
    String str = "<" + tagName + " " + getAttributesString();
    // Content is inserted as is, so each subclass must escape it itself. Attribute strings end
    // with a space, so a category with term "a" renders as `<category term="a"  />` followed by a
    // newline.
    if (getContentString().length() > 0)
      str += ">" + getContentString() + "</" + tagName + ">\n";
    else
      str += " />\n";
    return str;
  }

}
