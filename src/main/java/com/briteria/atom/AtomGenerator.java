/*
 * Holds an Atom generator element's text and its optional uri and version attributes, and renders
 * them as the attribute and content strings that AtomElement asks for.
 */
package com.briteria.atom;

/** Defines the atom:generator element (Section 4.2.4). */
public class AtomGenerator extends AtomElement
{
  private String text;
  private String uri;
  private String version;

  public AtomGenerator(String text, String uri, String version)
  {
    this.text = text;
    this.uri = uri;
    this.version = version;
  }

  /*
   * From AtomElement
   */
  public String getAttributesString()
  {
    // A null uri or version is left out; each present one is appended as its name, a quoted value
    // and a trailing space.
    String chainAttrs = super.getAttributesString();
    if (this.uri != null)
      chainAttrs += "uri=\"" + this.uri + "\" ";
    if (this.version != null)
      chainAttrs += "version=\"" + this.version + "\" ";
    return chainAttrs;
  }

  public String getContentString()
  {
    return (this.text == null) ? "" : this.text;
  }

}
