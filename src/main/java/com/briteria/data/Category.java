/*
 * Models a persisted blog category with the server's category id, its name, its blog and its
 * posts. Equality goes by server id and name, not the database id; sorting goes by name, ignoring
 * case, then by server id.
 */
package com.briteria.data;

import java.util.HashSet;
import java.util.Set;

/**
 * A category of a blog. Categories sent by the server are matched against the
 * saved ones by id and name; lists show them ordered by name.
 */
public class Category implements Comparable {

	private Long id;
	private String categoryId;
	private String name;
	private Blog blog;
	private Set posts = new HashSet();
	private boolean primary;

	public Category() {
	}

	public Category(String categoryId, String name) {
		this.categoryId = categoryId;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Blog getBlog() {
		return blog;
	}

	public void setBlog(Blog blog) {
		this.blog = blog;
	}

	public Set getPosts() {
		return posts;
	}

	public void setPosts(Set posts) {
		this.posts = posts;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Category)) return false;
		Category other = (Category) o;
		// String.valueOf turns a null id or name into the text null, so two categories with null
		// ids are equal when their names match.
		return String.valueOf(getCategoryId()).equals(String.valueOf(other.getCategoryId())) &&
		       String.valueOf(getName()).equals(String.valueOf(other.getName()));
	}

	/**
	 * Only the server id is hashed, which stays consistent with equals because equal categories
	 * share it.
	 */
	public int hashCode() {
		return String.valueOf(getCategoryId()).hashCode();
	}

	public int compareTo(Object o) {
		// Names apple and Banana compare by name alone, apple first; two named News fall back to
		// their server ids. A non-Category argument throws ClassCastException.
		int byName = String.valueOf(getName()).compareToIgnoreCase(String.valueOf(((Category) o).getName()));
		return (byName != 0) ? byName : String.valueOf(getCategoryId()).compareTo(String.valueOf(((Category) o).getCategoryId()));
	}

	public String toString() {
		return getName();
	}
}
