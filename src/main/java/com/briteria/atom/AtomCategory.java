/*
 * Holds one category (a required term plus optional scheme and label) and renders it as an empty
 * element whose data lives only in attributes.
 */
package com.briteria.atom;

public class AtomCategory extends AtomElement
{
  private String term; // required
  private String scheme; // optional!
  private String label; // optional!

  public AtomCategory(String term)
  {
    this.term = term;
  }

  public String getLabel()
  {
    return this.label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getScheme()
  {
    return this.scheme;
  }

  public void setScheme(String scheme)
  {
    this.scheme = scheme;
  }

  public String getTerm()
  {
    return this.term;
  }

  public void setTerm(String term)
  {
    this.term = term;
  }

  /*
   * From AtomElement
   */
  public String getAttributesString()
  {
    String chainAttrs = super.getAttributesString();
    // The term attribute is written even when the term is null, while scheme and label appear only
    // when set. For example, term "a&b" with scheme "s" gives ` term="a&amp;b" scheme="s" ` after
    // any inherited xml:base or xml:lang attributes.
    String myAttrs = chainAttrs + "term=\"" + escapeXml(getTerm()) + "\" ";
    if (getScheme() != null)
      myAttrs += "scheme=\"" + escapeXml(getScheme()) + "\" ";
    if (getLabel() != null)
      myAttrs += "label=\"" + escapeXml(getLabel()) + "\" ";
    return myAttrs;
  }

  /**
   * An empty content string makes AtomElement.toString emit a self-closing tag.
   */
  public String getContentString()
  {
    return "";
  }

}
