/*
 * Holds the optional metadata of an Atom source element and renders it back to XML text. Setters
 * and add methods store each child and make this object the child's parent; list-valued children
 * live in Vectors created on the first add. getContentString reads every field through its getter
 * and concatenates the children's fragments in a fixed order, skipping absent ones.
 */
package com.briteria.atom;

import java.util.Iterator;
import java.util.Vector;

/**
 * Entry metadata that is copied from feed metadata into entries (Section 4.2.11)
 * used when republishing or aggregating
 */
public class AtomSource extends ExtensibleAtomElement {

	/**
	 * atomSource = element atom:source { atomCommonAttributes,
	 * (atomAuthor?, & atomCategory*, & atomContributor*, & atomGenerator?, &
	 * atomIcon?, & atomId?, & atomLink*, & atomLogo?, & atomRights?, &
	 * atomSubtitle?, & atomTitle?, & atomUpdated?, extensionElement* ) }
	 */

	private AtomPerson author;
	/**
	 * Categories, contributors and links stay null until their first add; the getters hide this by
	 * returning an empty iterator.
	 */
	private Vector categories;
	private Vector contributors;
	private AtomGenerator generator;
	private String icon;
	private String id;
	private Vector links;
	private String logo;
	private AtomText rights;
	private AtomText subtitle;
	private AtomText title;
	private AtomDate updated;

	public AtomSource() {
	}

	/** Optional */
	public AtomPerson getAuthor() {
		return author;
	}

	/**
	 * Expects a non-null author, because setParent is called on it right after assignment; the
	 * same holds for the other object setters.
	 */
	public void setAuthor(AtomPerson author) {
		this.author = author;
		this.author.setParent(this);
	}

	/** Optional */
	public Iterator getCategories() {
		// Returning a fresh empty iterator lets callers and getContentString loop without a null
		// check even before any category is added.
		if (categories == null) {
			return new Vector().iterator();
		}
		return categories.iterator();
	}

	public void addCategory(AtomCategory category) {
		if (categories == null) {
			categories = new Vector();
		}
		// Duplicates are not filtered, so adding the same category twice lists and renders it
		// twice.
		category.setParent(this);
		categories.add(category);
	}

	/** Optional */
	public Iterator getContributors() {
		if (contributors == null) {
			return new Vector().iterator();
		}
		return contributors.iterator();
	}

	public void addContributor(AtomPerson contributor) {
		if (contributors == null) {
			contributors = new Vector();
		}
		contributor.setParent(this);
		contributors.add(contributor);
	}

	/** Optional */
	public AtomGenerator getGenerator() {
		return generator;
	}

	public void setGenerator(AtomGenerator generator) {
		this.generator = generator;
		this.generator.setParent(this);
	}

	/** Optional */
	public String getIcon() {
		return icon;
	}

	/**
	 * Plain strings such as icon, id and logo get no parent link; getContentString wraps them in
	 * tags itself.
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/** Optional */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** Optional */
	public Iterator getLinks() {
		if (links == null) {
			return new Vector().iterator();
		}
		return links.iterator();
	}

	public void addLink(AtomLink link) {
		if (links == null) {
			links = new Vector();
		}
		link.setParent(this);
		links.add(link);
	}

	/** Optional */
	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	/** Optional */
	public AtomText getRights() {
		return rights;
	}

	public void setRights(AtomText rights) {
		this.rights = rights;
		this.rights.setParent(this);
	}

	/** Optional */
	public AtomText getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(AtomText subtitle) {
		this.subtitle = subtitle;
		this.subtitle.setParent(this);
	}

	/** Optional */
	public AtomText getTitle() {
		return title;
	}

	public void setTitle(AtomText title) {
		this.title = title;
		this.title.setParent(this);
	}

	/** Optional */
	public AtomDate getUpdated() {
		return updated;
	}

	public void setUpdated(AtomDate updated) {
		this.updated = updated;
		this.updated.setParent(this);
	}

	public String getContentString() {
		// Output order follows the order of the checks below, not the order in which different
		// kinds of children were added; within one list, items keep insertion order.
		String s = "";
		if (getAuthor() != null) {
			s += getAuthor().toString("author");
		}
		Iterator itr = this.getCategories();
		while (itr.hasNext()) {
			AtomCategory ac = (AtomCategory) itr.next();
			s += ac.toString("category");
		}

		itr = this.getContributors();
		while (itr.hasNext()) {
			AtomPerson ap = (AtomPerson) itr.next();
			s += ap.toString("contributor");
		}

		if (this.getGenerator() != null) {
			s += this.getGenerator().toString("generator");
		}

		if (this.getIcon() != null) {
			// For example, icon "a.png" yields <icon>a.png</icon> followed by a newline; a null
			// icon adds nothing.
			s += "<icon>" + this.getIcon() + "</icon>\n";
		}

		if (this.getId() != null) {
			s += "<id>" + this.getId() + "</id>\n";
		}

		itr = this.getLinks();
		while (itr.hasNext()) {
			AtomLink al = (AtomLink) itr.next();
			s += al.toString("link");
		}

		if (this.getLogo() != null) {
			s += "<logo>" + this.getLogo() + "</logo>\n";
		}

		if (this.getRights() != null) {
			s += this.getRights().toString("rights");
		}

		if (this.getSubtitle() != null) {
			s += this.getSubtitle().toString("subtitle");
		}

		if (this.getTitle() != null) {
			s += this.getTitle().toString("title");
		}

		if (this.getUpdated() != null) {
			s += this.getUpdated().toString("updated");
		}

		// With nothing set, every check fails and the result is the empty string.
		return s;
	}

}
