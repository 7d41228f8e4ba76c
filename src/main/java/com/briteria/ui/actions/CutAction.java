/*
 * Cut command bound to the component that last received keyboard focus. A text field cuts through
 * its own cut(), and an editor component cuts through the enclosing EditorBean's UI proxy.
 * setContext, called by the inherited focus listener, records the component and enables the action
 * only for valid contexts. actionPerformed then acts on that recorded component.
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
import javax.swing.JTextField;

/**
 * Cuts the selection of the focused text field or editor.
 */
public class CutAction extends GloballyContextSensitiveAction
{
    private static CutAction actionInstance = null;
    /**
     * Held weakly, so the remembered focus owner can still be garbage collected; a cleared
     * reference makes actionPerformed do nothing.
     */
    private WeakReference target;

    private CutAction()
    {
        this.putValue(Action.NAME, UIUtils.getStringsBundle().getString("cut"));
    }

    /**
     * Singleton pattern, use this to call the Cut action.
     */
    public static CutAction getInstance()
    {
        // Created lazily on the first call and shared afterwards, so every caller uses one action
        // and one enabled state.
        if (actionInstance == null)
        {
            actionInstance = new CutAction();
        }

        return actionInstance;
    }

    public void actionPerformed(ActionEvent e)
    {
        if ((target != null) && (target.get() != null))
        {
            if (target.get() instanceof JTextField)
            {
                ((JTextField)target.get()).cut();
            }
            else if (target.get().getClass().getPackage().getName().startsWith("com.realobjects.eop"))
            {
                // Any class whose package starts with com.realobjects.eop reaches here, a wider
                // prefix than isValidContext checks; the command goes to the EditorBean found
                // above that component.
                EditorBean editorBean = UIUtils.findEditorBeanParent((Component)target.get());

                try
                {
                    editorBean.getUIProxy().doAction("CUT", e);
                }
                catch (Exception ex)
                {
                    // Failures are logged and not rethrown, so the caller of the action never sees
                    // them.
                    Logger.error("Error when cutting from editor: " + ex.getMessage());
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
        target = new WeakReference(context);
        setEnabled(isValidContext(context));
    }
}
