package com.briteria.atom;

/**
 * atom:content, either inline or out of line.
 */
public interface AtomEntryContent
{
  /**
   * Required if content is out of line
   * @return the media type
   */
  public String getType();

  /**
   * The inline content or an absolute URI
   * @return inline content or an absolute URI
   */
  public String getContent();

  /**
   *
   * @return true if the content is inline, false otherwise
   */
  public boolean isInline();

}
