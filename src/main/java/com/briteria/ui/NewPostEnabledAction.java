/*
 * Keeps a single shared action enabled only while BriteriaApp.blogs holds at least one entry.
 * getInstance creates it lazily. The constructor registers it as a listener on that list and sets
 * the initial state, and every list event then recomputes the state.
 */
package com.briteria.ui;

import com.briteria.BriteriaApp;

import java.awt.event.ActionEvent;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Action that is enabled if there is at least one registered blog.
 * Otherwise the action is disabled.
 * <p/>
 * A singleton.
 */
public class NewPostEnabledAction extends AbstractActionX implements ListDataListener
{
   // ----------------------------------------------------------
   // MEMBER VARIABLES
   // ----------------------------------------------------------
   private static NewPostEnabledAction instance = null;

   // ----------------------------------------------------------
   // CONSTRUCTORS
   // ----------------------------------------------------------
   protected NewPostEnabledAction()
   {
      BriteriaApp.blogs.addListDataListener(this);
      setEnabled(BriteriaApp.blogs.size() > 0);
   }

   /**
    * Later calls return the first instance, so only one listener is ever added to the blog list.
    */
   public static NewPostEnabledAction getInstance()
   {
      if (instance == null)
      {
         instance = new NewPostEnabledAction();
      }

      return instance;
   }

   // ----------------------------------------------------------
   // ActionListener
   // ----------------------------------------------------------
   public void actionPerformed(ActionEvent e)
   {
   }

   // ----------------------------------------------------------
   // ListDataListener
   // ----------------------------------------------------------
   public void contentsChanged(ListDataEvent e)
   {
      // The state is recomputed from the list size rather than from the event's interval. Example:
      // removing the only blog leaves a size of 0 and disables the action.
      setEnabled(BriteriaApp.blogs.size() > 0);
   }

   public void intervalAdded(ListDataEvent e)
   {
      setEnabled(BriteriaApp.blogs.size() > 0);
   }

   public void intervalRemoved(ListDataEvent e)
   {
      setEnabled(BriteriaApp.blogs.size() > 0);
   }
}
