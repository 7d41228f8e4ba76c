/*
 * Paste command bound to the last focused component. A text field pastes through its own paste(),
 * while an editor component receives the system clipboard contents, converted by DragDropAction
 * and inserted into the enclosing EditorBean. setContext, called by the inherited focus listener,
 * stores the component weakly and enables the action only for text fields and for editor or bean
 * components.
 */
package com.briteria.ui.actions;

import com.briteria.ui.DragDropAction;
import com.briteria.ui.UIUtils;
import com.realobjects.eop.bean.EditorBean;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Pastes the clipboard contents into the focused text field or editor.
 */
public class PasteAction extends GloballyContextSensitiveAction
{
    private static PasteAction actionInstance = null;
    private WeakReference target;

    private PasteAction()
    {
        this.putValue(Action.NAME, UIUtils.getStringsBundle().getString("paste"));
    }

    /**
     * Singleton pattern, use this to call the Paste action.
     */
    public static PasteAction getInstance()
    {
        // Created lazily on the first call; every caller shares this instance's enabled state and
        // target.
        if (actionInstance == null)
        {
            actionInstance = new PasteAction();
        }

        return actionInstance;
    }

    public void actionPerformed(ActionEvent e)
    {
        if ((target != null) && (target.get() != null))
        {
            if (target.get() instanceof JTextField)
            {
                ((JTextField)target.get()).paste();
            }
            else if (target.get().getClass().getPackage().getName().startsWith("com.realobjects.eop"))
            {
                EditorBean editorBean = UIUtils.findEditorBeanParent((Component)target.get());
                // Reads the clipboard with a null requestor, lets DragDropAction.handleData turn
                // the Transferable into insertable data, and passes the result to insertData for
                // the editor bean found above.
                DragDropAction.insertData(editorBean, DragDropAction.handleData(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)));
            }
        }
    }

    /* (non-Javadoc)
     * @see com.briteria.ui.actions.ContextSensitiveAction#isValidContext(javax.swing.JComponent)
     */
    public boolean isValidContext(JComponent context)
    {
        boolean retValue = false;

        if (context instanceof JTextField)
        {
            retValue = true;
        }
        else if (context.getClass().getPackage().getName().startsWith("com.realobjects.eop.editor"))
        {
            retValue = true;
        }
        else if (context.getClass().getPackage().getName().startsWith("com.realobjects.eop.bean"))
        {
            retValue = true;
        }


        return retValue;
    }

    /**
     * @see com.briteria.ui.actions.ContextSensitiveAction#setContext(javax.swing.JComponent)
     */
    public void setContext(JComponent context)
    {
        // A reference that is later cleared makes actionPerformed do nothing.
        target = new WeakReference(context);
        setEnabled(isValidContext(context));
    }
}
