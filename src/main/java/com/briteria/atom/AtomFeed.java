/*
 * Models an Atom feed header with its metadata children, and serializes them as the feed's
 * content. Each setter for an element-valued child stores it and links its parent to this feed.
 * getContentString writes children in a fixed order: authors, categories, contributors, icon, id,
 * links, logo, rights, subtitle, title, updated. Title and updated are written unconditionally,
 * and links are iterated without a null check, so all three must be present before serializing.
 */
package com.briteria.atom;

import java.util.Iterator;
import java.util.Vector;

public class AtomFeed extends ExtensibleAtomElement
{
  private Vector authors;
  private Vector categories;
  private Vector contributors;
  private AtomGenerator generator;
  private String icon;
  private String logo;
  private String id; // required
  private Vector links; // required
  private AtomText rights;
  private AtomText subtitle;
  private AtomText title; // required
  private AtomDate updated; // required

  /**
   * All three arguments must be non-null in practice, because setTitle and setUpdated call
   * setParent on them.
   */
  public AtomFeed(String id, AtomText title, AtomDate updated) {
    super();
    setId(id);
    setTitle(title);
    setUpdated(updated);
  }

  public Iterator getAuthors()
  {
    // Authors, categories and contributors yield empty iterators when unset, which lets
    // getContentString loop over them without null checks.
    if (this.authors == null)
      return new Vector().iterator();
    return this.authors.iterator();
  }

  public void addAuthor(AtomPerson person)
  {
    if (this.authors == null)
      this.authors = new Vector();
    person.setParent(this);
    this.authors.add(person);
  }

  public Iterator getCategories()
  {
    if (this.categories == null)
      return new Vector().iterator();
    return this.categories.iterator();
  }

  public void addCategory(AtomCategory category)
  {
    if (this.categories == null)
      this.categories = new Vector();
    category.setParent(this);
    this.categories.add(category);
  }

  public Iterator getContributors()
  {
    if (this.contributors == null)
      return new Vector().iterator();
    return this.contributors.iterator();
  }

  public void addContributor(AtomPerson person)
  {
    if (this.contributors == null)
      this.contributors = new Vector();
    this.contributors.add(person);
  }

  public AtomGenerator getGenerator()
  {
    return this.generator;
  }

  public void setGenerator(AtomGenerator generator)
  {
    this.generator = generator;
    this.generator.setParent(this);
  }

  public String getIcon()
  {
    return this.icon;
  }

  public void setIcon(String icon)
  {
    this.icon = icon;
  }

  public String getId()
  {
    return this.id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public Iterator getLinks()
  {
    // This assumes addLink was called at least once, since the list is created only there.
    return this.links.iterator();
  }

  public void addLink(AtomLink link)
  {
    if (this.links == null)
      this.links = new Vector();
    link.setParent(this);
    this.links.add(link);
  }

  public String getLogo()
  {
    return this.logo;
  }

  public void setLogo(String logo)
  {
    this.logo = logo;
  }

  public AtomText getRights()
  {
    return this.rights;
  }

  public void setRights(AtomText rights)
  {
    this.rights = rights;
    this.rights.setParent(this);
  }

  public AtomText getSubtitle()
  {
    return this.subtitle;
  }

  public void setSubtitle(AtomText subtitle)
  {
    this.subtitle = subtitle;
    this.subtitle.setParent(this);
  }

  public AtomText getTitle()
  {
    return this.title;
  }

  public void setTitle(AtomText title)
  {
    this.title = title;
    this.title.setParent(this);
  }

  public AtomDate getUpdated()
  {
    return this.updated;
  }

  public void setUpdated(AtomDate updated)
  {
    this.updated = updated;
    this.updated.setParent(this);
  }

  /*
   * From AtomElement
   */
  public String getContentString()
  {
    // The order of appends fixes the element order in the output, independent of the order in
    // which children were added.
    String str = "";
    Iterator authors = getAuthors();
    while (authors.hasNext())
    {
      AtomPerson author = (AtomPerson )authors.next();
      str += author.toString("author");
    }
    Iterator categories = getCategories();
    while (categories.hasNext())
    {
      AtomCategory cat = (AtomCategory )categories.next();
      str += cat.toString("category");
    }
    Iterator contributors = getContributors();
    while (contributors.hasNext())
    {
      AtomPerson contributor = (AtomPerson )contributors.next();
      str += contributor.toString("contributor");
    }
    // Icon and logo are plain strings, so they are escaped and wrapped inline instead of going
    // through toString.
    if (getIcon() != null)
      str += "<icon>" + escapeXml(getIcon()) + "</icon>\n";
    // The id is written on every call, even when it was never set.
    str += "<id>" + escapeXml(getId()) + "</id>\n";
    Iterator links = getLinks();
    while (links.hasNext())
    {
      AtomLink link = (AtomLink )links.next();
      str += link.toString("link");
    }
    if (getLogo() != null)
      str += "<logo>" + escapeXml(getLogo()) + "</logo>\n";
    if (getRights() != null)
      str += getRights().toString("rights");
    if (getSubtitle() != null)
      str += getSubtitle().toString("subtitle");
    // Title and updated are required here because their toString is called without a null check.
    str += getTitle().toString("title");
    str += getUpdated().toString("updated");
    // Returns only the inner markup. The caller supplies the feed tag name through
    // AtomElement.toString.
    return str;
  }

}
