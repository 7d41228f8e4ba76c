/*
 * Opens a fixed help page through BrowserLaunch when triggered; the label comes from the strings
 * bundle key help_contents.
 */
package com.briteria.ui.actions;

import com.briteria.ui.UIUtils;
import com.briteria.util.BrowserLaunch;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Displays the help.
 * 
 */
public class HelpAction extends AbstractAction
{
    private static final String HELP_MAIN = "http://www.product.example/help.htm";

    public HelpAction()
    {
        this.putValue(Action.NAME, UIUtils.getStringsBundle().getString("help_contents"));
    }

    public void actionPerformed(ActionEvent e)
    {
        BrowserLaunch.openURL(HELP_MAIN);
    }
}
