package com.briteria.atom;

/** Defines a person construct (Section 3.2). */
public class AtomPerson extends ExtensibleAtomElement {

	/**
	 * AtomPersonConstruct = element atom:author { atomAuthor } | element
	 * atom:contributor { atomContributor }
	 * 
	 * atomAuthor = atomPersonConstruct; atomContributor = atomPersonConstruct
	 * 
	 * atomPersonConstruct = atomCommonAttributes, (element atom:name { text },
	 * element atom:uri { atomUri }?, element atom:email { atomEmailAddress }? )
	 * 
	 * atomEmailAddress = xsd:string { pattern = ".+&#x40;.+" }
	 */

	private String name;
	private String lang;
	private String uri;
	private String email;

	public AtomPerson(String name, String uri, String email) {
		this.setName(name);
		this.setEmail(email);
		this.setUri(uri);
	}

	/** Optional - eMail of the person */
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** Mandatory - name of the person */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Optional - uri associated with the person */
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/** Optional */
	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getContentString() {
		String s = "";
		s += "<name>" + getName() + "</name>\n";
		if (getUri() != null) {
			s += "<uri>" + getUri() + "</uri>\n";
		}
		if (getEmail() != null) {
			s += "<email>" + getEmail() + "</email>\n";
		}
		return s;
	}

}
