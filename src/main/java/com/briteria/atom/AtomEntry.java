/*
 * Models an Atom entry together with its child elements, and serializes them into the entry's
 * content. Each add or set method for an element-valued child stores it and points the child's
 * parent link at this entry, so that xml:lang and xml:base are inherited. getContentString writes
 * the children in a fixed order, separate from the order in which they were added: authors,
 * categories, content, contributors, links, id, published, rights, source, summary, title,
 * updated. Title and updated are written unconditionally, so both must be set before serializing.
 */
package com.briteria.atom;

import java.util.Iterator;
import java.util.Vector;

public class AtomEntry extends ExtensibleAtomElement
{
	public String getMediaId()
	{
		return mediaId;
	}
	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	private Vector authors;
	private Vector categories;
	private AtomEntryContent content;
	private Vector contributors;
	private String id; // required
	private Vector links; // required
	private AtomDate published;
	private AtomText rights;
	private AtomSource source;
	private AtomText summary;
	private AtomText title; // required
	private AtomDate updated; // required
	/**
	 * Stored and exposed only through its accessors. getContentString does not write it.
	 */
	private String mediaId;
	
  
	/**
	 * The setters dereference title and updated to set their parents, so both arguments must be
	 * non-null.
	 */
	public AtomEntry(String id, AtomText title, AtomDate updated)
	{
    super();
    setId(id);
    setTitle(title);
    setUpdated(updated);
  }

  /**
   * Leaves id, title and updated unset, and they must be set before getContentString is called.
   */
  public AtomEntry()
	{
    super();
	}

  public Iterator getAuthors()
  {
    // Authors, unlike categories, contributors and links, come back as an empty iterator when none
    // were added.
    if (this.authors == null)
      return new Vector().iterator();
    return this.authors.iterator();
  }

  public void addAuthor(AtomPerson person)
  {
    if (this.authors == null)
      this.authors = new Vector();
    // Each added element-valued child is linked to this entry first, so a later setLang or setBase
    // here reaches it.
    person.setParent(this);
    this.authors.add(person);
  }

  public Iterator getCategories()
  {
    if (this.categories != null)
      return this.categories.iterator();
    // Returns null rather than an empty iterator, so callers must null-check it, as
    // getContentString does.
    return null;
  }

  public void addCategory(AtomCategory category)
  {
    if (this.categories == null)
      this.categories = new Vector();
    category.setParent(this);
    this.categories.add(category);
  }

  public AtomEntryContent getContent()
  {
    return this.content;
  }

  public void setContent(AtomEntryContent content)
  {
    // The content object must also extend AtomElement, as both content classes shown here do,
    // because it is cast to AtomElement to link its parent.
    this.content = content;
    ((AtomElement )this.content).setParent(this);
  }

  public Iterator getContributors()
  {
    if (this.contributors != null)
      return this.contributors.iterator();
    return null;
  }

  public void addContributor(AtomPerson person)
  {
    if (this.contributors == null)
      this.contributors = new Vector();
    person.setParent(this);
    this.contributors.add(person);
  }

  public String getId()
  {
    return this.id;
  }

  public void setId(final String id)
  {
    this.id = id;
  }

  public Iterator getLinks()
  {
    if (this.links != null)
      return this.links.iterator();
    return null;
  }

  public void addLink(AtomLink link)
  {
    if (this.links == null)
      this.links = new Vector();
    link.setParent(this);
    this.links.add(link);
  }

  public AtomDate getPublished()
  {
    return this.published;
  }

  public void setPublished(AtomDate published)
  {
    this.published = published;
    // A null argument fails on this call, so these setters cannot be used to clear a field.
    this.published.setParent(this);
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

  public AtomSource getSource()
  {
    return this.source;
  }

  public void setSource(AtomSource source)
  {
    this.source = source;
    this.source.setParent(this);
  }

  public AtomText getSummary()
  {
    return this.summary;
  }

  public void setSummary(AtomText summary)
  {
    this.summary = summary;
    this.summary.setParent(this);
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
    // Each child renders its own tag through toString(tagName), while the id is written inline as
    // escaped text.
    String contentStr = "";

    // authors
    Iterator authors = getAuthors();
    while (authors.hasNext())
    {
      AtomPerson person = (AtomPerson )authors.next();
      contentStr += person.toString("author");
    }

    // categories
    Iterator categories = getCategories();
    // Categories, contributors and links are guarded because their getters return null when the
    // list was never created.
    if (categories != null)
    {
      while (categories.hasNext())
      {
        AtomCategory cat = (AtomCategory )categories.next();
        contentStr += cat.toString("category");
      }
    }

    // content
    if (getContent() != null)
    {
      AtomElement element = (AtomElement )getContent();
      contentStr += element.toString("content");
    }

    // contributors
    Iterator contributors = getContributors();
    if (contributors != null)
    {
      while (contributors.hasNext())
      {
        AtomPerson person = (AtomPerson )contributors.next();
        contentStr += person.toString("contributor");
      }
    }

    // links
    Iterator links = getLinks();
    if (links != null)
    {
      while (links.hasNext())
      {
        AtomLink link = (AtomLink )links.next();
        contentStr += link.toString("link");
      }
    }

    // id
    contentStr += "<id>" + escapeXml(getId()) + "</id>\n";

    // published
    if (getPublished() != null)
      contentStr += getPublished().toString("published");

    // rights
    if (getRights() != null)
      contentStr += getRights().toString("rights");

    // source
    if (getSource() != null)
      contentStr += getSource().toString("source");

    // summary
    if (getSummary() != null)
      contentStr += getSummary().toString("summary");

    // title
    contentStr += getTitle().toString("title");

    // updated
    contentStr += getUpdated().toString("updated");

    // The result is only the inner markup. The entry tag itself comes from AtomElement.toString
    // when a caller supplies the tag name.
    return contentStr;
  }
}
