/*
 * Adapts AtomText to AtomEntryContent by delegating type and content to the superclass and always
 * reporting inline content.
 */
package com.briteria.atom;

public class AtomTextEntryContent extends AtomText implements AtomEntryContent {

	public AtomTextEntryContent(String type, String content) {
		super(type, content);
	}

	public String getType() {
		return super.getType();
	}

	public String getContent() {
		return super.getContent();
	}

	public boolean isInline() {
		return true;
	}

}
