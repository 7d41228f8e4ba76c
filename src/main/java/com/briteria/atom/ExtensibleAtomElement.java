/*
 * Gives Atom elements a lazily created list of extension element strings, kept in a protected
 * field that subclasses can reach.
 */
package com.briteria.atom;

import java.util.Vector;

public abstract class ExtensibleAtomElement extends AtomElement {
	protected Vector extensionElements;

	public void addExtensionElement(String element) {
		if (extensionElements == null) {
			extensionElements = new Vector();
		}
		extensionElements.add(element);
	}

	/** Optional */
	public Vector getExtensionElements() {
		// Reports no extensions as null, never as an empty Vector.
		if (extensionElements == null || extensionElements.size() == 0) {
			return null;
		} else {
			return extensionElements;
		}
	}

}
