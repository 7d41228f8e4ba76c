/*
 * Runs one named editor command through an editor bean's UI proxy and keeps this Swing action's
 * enabled flag, and an optional combo box, in step with the proxy. The constructor registers for
 * proxy state events and reads the initial enabled flag; actionPerformed calls doAction, adding
 * the combo's selected text when a combo box is attached; uiStateChanged copies the proxy's
 * enabled flag and state back into the action and combo.
 */
package com.briteria.ui;

import com.briteria.Logger;
import com.realobjects.eop.bean.EditorBean;
import com.realobjects.eop.bean.UIProxy;
import com.realobjects.eop.bean.UIProxyStateEvent;
import com.realobjects.eop.bean.UIProxyStateListener;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class EditorAction extends AbstractAction implements UIProxyStateListener
{
	protected String actionId;
	private final EditorBean editor;
	private final UIProxy proxy;
	protected JComponent component = null;
	
	public EditorAction(EditorBean editor, String actionName)
	{
		actionId = actionName;
		this.editor = editor;
		proxy = editor.getUIProxy();
		
		this.editor.addUIProxyStateListener(this);
		
		this.setEnabled(proxy.isEnabled(actionId));
	}
	
	public EditorAction(EditorBean editor, String actionName, JComponent component)
	{
		this(editor,actionName);
		
		this.component = component;
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		Logger.debug("Editor action performed: "+actionId);
		
		try
		{
			// With no component only the event is passed; a component that is not a combo box
			// triggers no proxy call.
			if (component == null)
			{
				proxy.doAction(actionId, evt);
			}	
			else if (component instanceof JComboBox)
			{
				// A selected item that is not a String fails the cast, which the catch below logs.
				proxy.doAction(actionId, (String)((JComboBox)component).getSelectedItem(), evt);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and printed, not rethrown, so the caller's event dispatch goes on.
			Logger.error("Error on editor action "+actionId+":"+e.getMessage());
			
			e.printStackTrace();
		}
	}

	public String getActionId() {
		return actionId;
	}

	public void uiStateChanged(UIProxyStateEvent evt) {
		
		this.setEnabled(proxy.isEnabled(actionId));
		
		if (component instanceof JComboBox)
		{
			// The proxy state is written into the combo only while the action is enabled and the
			// selection differs, so an unchanged selection is left alone.
			if (proxy.isEnabled(actionId) && !((JComboBox)component).getSelectedItem().equals(proxy.getUIState(actionId)))
			{
				String newText = proxy.getUIState(actionId);
				
				Logger.debug("UIState: "+newText);
				
				((JComboBox)component).setSelectedItem(newText);
			}
		}
		
	}


}
