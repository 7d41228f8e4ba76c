/*
 * Extends JButton so that a button bound to an Action can show either the action's small or its
 * large icon, each with a matching hot rollover icon. It can also hide its border except while the
 * mouse is over it. The Action's properties are first copied by configurePropertiesFromAction.
 * Later changes reach the button through ButtonActionPropertyChangeListener, which holds the
 * button only weakly and applies icon changes only for the mode currently chosen with
 * setUseLargeIcon. Switching modes re-reads both icons from the Action.
 */
package com.briteria.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Briteria JButton extension.
 */
public class JButtonX extends JButton
{
   // ----------------------------------------------------------
   // MEMBER VARIABLES
   // ----------------------------------------------------------
   private boolean useLargeIcon;

   // ----------------------------------------------------------
   // CONSTRUCTORS
   // ----------------------------------------------------------

   public JButtonX()
   {
      super();
   }

   public JButtonX(Action target)
   {
      super(target);
   }

   public JButtonX(Icon image)
   {
      super(image);
   }

   public JButtonX(String text, Icon icon)
   {
      super(text, icon);
   }

   public JButtonX(String text)
   {
      super(text);
   }

   // ----------------------------------------------------------
   // ACCESSORS
   // ----------------------------------------------------------

   protected PropertyChangeListener createActionPropertyChangeListener(
      Action a)
   {
      // Replaces Swing's own listener so that icon updates respect the large-icon mode and the hot
      // icons are kept in step.
      return new ButtonActionPropertyChangeListener(this);
   }


   /**
    * Runs when an Action is set; after the standard copy it replaces the icon with the one for the
    * current mode, and clears the icon when the action is null.
    */
   protected void configurePropertiesFromAction(Action a)
   {
      super.configurePropertiesFromAction(a);

      // configure our own properties
      // use the large or the small icon depending on the current mode
      if (isUseLargeIcon())
      {
         setIcon(a != null ? (Icon) a.getValue(AbstractActionX.LARGE_ICON) : null);
      }
      else
      {
         setIcon(a != null ? (Icon) a.getValue(Action.SMALL_ICON) : null);
      }
   }

   public boolean isUseLargeIcon()
   {
      return useLargeIcon;
   }

   public void setUseLargeIcon(boolean mode)
   {
      useLargeIcon = mode;
      // reapply the action's icons for the new mode
      Action action = getAction();
      // Without an action the flag is only stored; configurePropertiesFromAction applies it once
      // an action is set.
      if (action != null)
      {

         if (isUseLargeIcon())
         {
            setIcon((Icon) action.getValue(AbstractActionX.LARGE_ICON));
            setRolloverIcon((Icon) action.getValue(AbstractActionX.LARGE_ICON_HOT));
         }
         else
         {
            setIcon((Icon) action.getValue(Action.SMALL_ICON));
            setRolloverIcon((Icon) action.getValue(AbstractActionX.SMALL_ICON_HOT));
         }
      }

      // Large and small icons differ in size, so layout is redone as well as painting.
      revalidate();
      repaint();
   }

   public void setRolloverEnabled(boolean b)
   {
      super.setRolloverEnabled(b);
      if (b)
      {
         // The border starts hidden, and the shared handler shows it on mouse enter and hides it
         // again on exit.
         setBorderPainted(false);
         addMouseListener(RolloverBorderHandler.getInstance());
      }
      else
      {
         removeMouseListener(RolloverBorderHandler.getInstance());
      }
   }

   /**
    * Keeps no per-button state, so one lazily created instance serves every button. It casts the
    * event source, so it must only be added to AbstractButton instances.
    */
   protected static class RolloverBorderHandler extends MouseAdapter
   {
      private static RolloverBorderHandler instance;

      public static RolloverBorderHandler getInstance()
      {
         if (instance == null)
         {
            instance = new RolloverBorderHandler();
         }
         return instance;
      }


      public void mouseEntered(MouseEvent e)
      {
         ((AbstractButton) e.getSource()).setBorderPainted(true);
      }

      public void mouseExited(MouseEvent e)
      {
         ((AbstractButton) e.getSource()).setBorderPainted(false);
      }
   }

   private static class ButtonActionPropertyChangeListener implements PropertyChangeListener
   {
      /**
       * Held weakly so that the Action, which may live longer than the button, does not keep the
       * button reachable.
       */
      WeakReference target;

      ButtonActionPropertyChangeListener(JButtonX b)
      {
         target = new WeakReference(b);
      }

      private JButtonX getTarget()
      {
         return (JButtonX) target.get();
      }

      public void propertyChange(PropertyChangeEvent e)
      {
         String propertyName = e.getPropertyName();
         JButtonX target = getTarget();
         Action actionSource = (Action) e.getSource();
         if (target == null)
         {
            // Once the button has been collected, the listener unregisters itself on the next
            // event from the action.
            actionSource.removePropertyChangeListener(this);
         }
         else if (e.getPropertyName().equals(Action.NAME))
         {
            String text = (String) e.getNewValue();
            Boolean hideActionText = (Boolean) target.getClientProperty("hideActionText");
            // The text follows the action's name unless the hideActionText client property holds a
            // value other than null or Boolean.FALSE.
            if (hideActionText == null || hideActionText == Boolean.FALSE)
            {
               target.setText(text);
               target.repaint();
            }
         }
         else if (e.getPropertyName().equals(Action.SHORT_DESCRIPTION))
         {
            target.setToolTipText((String) e.getNewValue());
         }
         else if (propertyName.equals("enabled"))
         {
            Boolean enabledState = (Boolean) e.getNewValue();
            target.setEnabled(enabledState.booleanValue());
            target.repaint();
         }
         else if (e.getPropertyName().equals(Action.SMALL_ICON) && !target.isUseLargeIcon())
         {
            // Small-icon changes apply only in small mode and large-icon changes only in large
            // mode. A change for the other mode is picked up when setUseLargeIcon next re-reads
            // the action.
            target.setIcon((Icon) e.getNewValue());
            target.setRolloverIcon((Icon) actionSource.getValue(AbstractActionX.SMALL_ICON_HOT));
            target.invalidate();
            target.repaint();
         }
         else if (e.getPropertyName().equals(AbstractActionX.LARGE_ICON) && target.isUseLargeIcon())
         {
            target.setIcon((Icon) e.getNewValue());
            target.setRolloverIcon((Icon) actionSource.getValue(AbstractActionX.LARGE_ICON_HOT));
            target.invalidate();
            target.repaint();
         }
         else if (e.getPropertyName().equals(Action.MNEMONIC_KEY))
         {
            Integer n = (Integer) e.getNewValue();
            target.setMnemonic(n.intValue());
            target.invalidate();
            target.repaint();
         }
         else if (e.getPropertyName().equals(Action.ACTION_COMMAND_KEY))
         {
            target.setActionCommand((String) e.getNewValue());
         }
      }
   }
}
