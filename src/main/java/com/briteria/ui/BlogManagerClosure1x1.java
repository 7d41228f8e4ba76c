package com.briteria.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Shows the status messages of a synchronization in the manager's status bar.
 */
class BlogManagerClosure1x1
	implements PropertyChangeListener
{
    private final BlogManagerClosure closure;

    BlogManagerClosure1x1(BlogManagerClosure closure)
    {
        this.closure = closure;
    }

	public void propertyChange(PropertyChangeEvent evt)
	{
		if(evt.getPropertyName().equals("StatusMessage"))
			closure.manager.statusBarText.setText((String)evt.getNewValue());
	}
}
