/*
 * Runs a BlogSynchronizer for one blog as a SwingWorker task: construct disables the sync and
 * add-blog actions, performs the synchronization and records any exception, while status messages
 * are relayed to the manager's status bar. finished then shows the failure in a dialog or
 * refreshes the post list, and re-enables the actions.
 */
package com.briteria.ui;

import com.briteria.data.Blog;
import com.briteria.publishing.xmlrpc.BlogOperationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Synchronizes the posts of a blog in the background.
 */
class SyncBlogPostsWorker extends SwingWorker
{
    /**
     * Set by construct just before it returns FALSE, and read by finished for the error dialog
     * text.
     */
    private Exception error;

    public Object construct()
    {
        // Swing components are changed on the event dispatch thread through invokeLater, not from
        // the thread running construct.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                manager.syncBlogPostsAction.setEnabled(false);
                manager.addBlogAction.setEnabled(false);
            }
        });
        final BlogSynchronizer synchronizer = new BlogSynchronizer(blog, nPosts, replaceLocal);
        synchronizer.addPropertyChangeListener(new StatusMessageListener());
        try
        {
            synchronizer.synchronize();
        }
        catch(BlogOperationException e)
        {
            error = e;
            return Boolean.FALSE;
        }
        catch(Exception e)
        {
            error = e;
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public void finished()
    {
        // get returns the Boolean from construct; the list is refreshed only outside search mode
        // and only while the synced blog is still selected.
        if(!((Boolean)get()).booleanValue())
            JOptionPane.showMessageDialog(manager, error.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        else if(!manager.inSearchMode && blog.equals(manager.getSelectedBlog()))
        {
            manager.postListModel.refresh();
            manager.refreshSelectedPost();
        }
        // Runs after both the failure and the success branch, so the actions do not stay disabled
        // after a sync.
        manager.syncBlogPostsAction.setEnabled(true);
        manager.addBlogAction.setEnabled(true);
        manager.statusBarText.setText(manager.stringBundle.getString("done"));
    }

    private final boolean replaceLocal;
    private final int nPosts;
    private final Blog blog;
    final BlogManager manager;

	SyncBlogPostsWorker(BlogManager manager, Blog blog, int nPosts, boolean replaceLocal)
	{
		super();
		this.manager = manager;
		this.blog = blog;
		this.nPosts = nPosts;
		this.replaceLocal = replaceLocal;
	}

    /**
     * Shows the status messages of a synchronization in the manager's status bar.
     */
    private class StatusMessageListener implements PropertyChangeListener
    {
        public void propertyChange(final PropertyChangeEvent evt)
        {
            // Only STATUS_MESSAGE events are relayed; evt is final so the Runnable can read its
            // new value later on the event thread.
            if(evt.getPropertyName().equals(BlogSynchronizer.STATUS_MESSAGE))
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        manager.statusBarText.setText((String)evt.getNewValue());
                    }
                });
        }
    }
}
