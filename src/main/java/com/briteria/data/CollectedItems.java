/*
 * Collects dropped objects in a shared list and exposes two Swing actions whose enabled state
 * follows whether that list holds anything. Adding an object enables both actions. Posting hands
 * the list to the post editor on the event thread, then clears it and disables both actions.
 * Clearing empties the list and disables both actions. getCollectedItems returns the live backing
 * vector rather than a snapshot, so holders see every later add and clear.
 */
package com.briteria.data;

import com.briteria.BriteriaApp;
import com.briteria.ui.SwingWorker;
import com.briteria.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class CollectedItems {
	
	private Vector collectedItems = new Vector();
	private PostCollectedItemsAction postItemsAction = new PostCollectedItemsAction(); 
	private ClearCollectedItemsAction clearItemsAction;
	
	public CollectedItems() {
		// Both actions start disabled because the list starts empty; only add turns them on.
		postItemsAction.setEnabled(false);
		clearItemsAction = new ClearCollectedItemsAction();
		clearItemsAction.setEnabled(false);		
	}
	
	public List getCollectedItems() {
		return collectedItems;
	}
		
	public ClearCollectedItemsAction getClearItemsAction() {
		return clearItemsAction;
	}
	
	public PostCollectedItemsAction getPostItemsAction() {
		return postItemsAction;
	}

	public void add(Object object) {
		postItemsAction.setEnabled(true);
		clearItemsAction.setEnabled(true);
		collectedItems.add(object);
	}
	
	public class PostCollectedItemsAction extends AbstractAction {
		
		public PostCollectedItemsAction() {
			putValue(Action.NAME,
					 UIUtils.getStringsBundle().getString("droppad_post_items"));
			putValue(Action.SHORT_DESCRIPTION,
					 UIUtils.getStringsBundle().getString("droppad_post_items_description"));
		}

		public void actionPerformed(ActionEvent e) {
			new SwingWorker() {
				public Object construct() {
					try {
						// invokeAndWait makes construct wait until openPostEditor has run on the
						// event thread, which passes the same vector that finished empties
						// afterwards.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								BriteriaApp.wm.openPostEditor(collectedItems);								
							}
						});
					} catch (Exception e) {						
					}
					return null;
				}
				public void finished() {				
					// Clearing here and disabling both actions puts the object back into its
					// initial empty state, the same state the clear action produces.
					collectedItems.clear();
					PostCollectedItemsAction.this.setEnabled(false);
					clearItemsAction.setEnabled(false);
				}
			}.start();
		}
	}

	public class ClearCollectedItemsAction extends AbstractAction {
		
		public ClearCollectedItemsAction() {
			putValue(Action.NAME,
					 UIUtils.getStringsBundle().getString("droppad_clear_items"));
			putValue(Action.SHORT_DESCRIPTION,
					 UIUtils.getStringsBundle().getString("droppad_clear_items_description"));
		}

		public void actionPerformed(ActionEvent e) {
			collectedItems.clear();
			setEnabled(false);
			postItemsAction.setEnabled(false);			
		}		
	}
}
