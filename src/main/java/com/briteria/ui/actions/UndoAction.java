/*
 * Undo command for the focused editor only. Text fields are not valid contexts, so the action is
 * disabled while one has focus. When triggered, it finds the EditorBean that encloses the recorded
 * component and asks its UI proxy to perform UNDO, logging any exception instead of rethrowing it.
 * The context comes through setContext from the inherited focus listener.
 */
package com.briteria.ui.actions;

import com.briteria.Logger;
import com.briteria.ui.UIUtils;
import com.realobjects.eop.bean.EditorBean;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Undoes the last change in the focused editor.
 */
public class UndoAction extends GloballyContextSensitiveAction
{
    private static UndoAction actionInstance = null;
    /**
     * Weakly held focus owner set by setContext; it stays null until setContext is first called.
     */
    private WeakReference target;

    private UndoAction()
    {
        this.putValue(Action.NAME, UIUtils.getStringsBundle().getString("undo"));
    }

    /**
     * Singleton pattern, use this to call the Undo action.
     */
    public static UndoAction getInstance()
    {
        // Created on first use; later calls return the same instance and so share its enabled
        // state.
        if (actionInstance == null)
        {
            actionInstance = new UndoAction();
        }

        return actionInstance;
    }

    public void actionPerformed(ActionEvent e)
    {
        if ((target != null) && (target.get() != null))
        {
            if (target.get().getClass().getPackage().getName().startsWith("com.realobjects.eop"))
            {
                EditorBean editorBean = UIUtils.findEditorBeanParent((Component)target.get());

                try
                {
                    editorBean.getUIProxy().doAction("UNDO", e);
                }
                catch (Exception ex)
                {
                    Logger.error("Error when undoing in editor: " + ex.getMessage());
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.briteria.ui.actions.ContextSensitiveAction#isValidContext(javax.swing.JComponent)
     */
    public boolean isValidContext(JComponent context)
    {
        boolean retValue = false;

        // Accepts only classes from the editor and bean packages; any other component, text fields
        // included, disables the action.
        if (context.getClass().getPackage().getName().startsWith("com.realobjects.eop.editor"))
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
        target = new WeakReference(context);
        setEnabled(isValidContext(context));
    }
}
