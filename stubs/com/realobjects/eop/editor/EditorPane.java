/*
 * Stand-in for RealObjects edit-on Pro (a commercial editor bean that no registry serves):
 * the editable component that EditorBean shows. Its package is the one the Edit menu
 * actions look for to find the focused editor.
 */
package com.realobjects.eop.editor;

import javax.swing.JEditorPane;

public class EditorPane extends JEditorPane {
}
