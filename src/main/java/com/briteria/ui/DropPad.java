package com.briteria.ui;

import com.jgoodies.looks.LookUtils;
import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.CollectedItems;
import com.briteria.data.Preferences;
import com.briteria.util.Win32Utils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

/*
 * A discrete, little window for dropping content onto.
 *
 */
public class DropPad extends DraggableWindow implements MouseListener
{
	/** The position where the mouse was pressed as the window is dragged. Used for moving the window. */
	private Point startDrag = null;
	
	/** The background image of the drop pad. */
	private BufferedImage dropPad = null;
	
	/** The panel that receives the dropped data. */
	private JPanel dropPanel;
	
	/** The popup menu that appears when you right-click the window. */
	private JPopupMenu popupMenu;
	
	/** The "always on top" item in the popup menu, if the running OS is Windows */
	private JCheckBoxMenuItem onTopMenuItem;
	
	/** Set to true when data is being dropped into the window. */
	private boolean isHot = false;
	
	/** If set to true, the window stays always on top. This only works if the OS is Windows. */
	private boolean onTop = true;
	
	/** The collected items to be posted. */
	private CollectedItems collectedItems;

	/** The post items action. */
	private AbstractAction postItemsAction;
	
	/** The clear items action. */
	private AbstractAction clearItemsAction;
	
	/**
	 * Triggered by the popup menu and by a double-click when no items are collected.
	 */
	private NewPostAction newPostAction;
	
	/**
	 * Default constructor. Sets up the drop pad window.
	 * 
	 * @param imageResourceName the resource name of the drop pad image 
	 */
	public DropPad(String imageResourceName)
	{			
		// This must happen before the window becomes displayable.
		setUndecorated(true);
		
		// load background image
		try
		{
			// If reading fails, dropPad stays null and the window keeps its default size.
			dropPad = ImageIO.read(DropPad.class.getResource(imageResourceName));
		}
		catch(IOException ioe)
		{
			Logger.error("Cannot load drop pad image: "+ioe.getMessage());
		}
		
		if (dropPad != null)
			setSize(dropPad.getWidth(), dropPad.getHeight());

		addMouseListener(this);
		
		collectedItems = BriteriaApp.getCollectedItems();
				
		newPostAction = new NewPostAction();
		// The collected items own these actions, so the menu and the double-click share their
		// enabled state.
		postItemsAction = collectedItems.getPostItemsAction();
		clearItemsAction = collectedItems.getClearItemsAction();
		
		createPopupMenu();
		
	    dropPanel = new JPanel();
	    // The panel fills the content pane, so drops anywhere on the pad reach DropHandler.
	    dropPanel.setTransferHandler(new DropHandler());
	    
	    getContentPane().setLayout(new BorderLayout());
	    getContentPane().add(dropPanel,BorderLayout.CENTER);
	    
	    if(LookUtils.IS_OS_MAC)
	    	setJMenuBar(MainMenuFactory.createDropPadMenuBar());
	    
	    // The saved position is pulled back only when it lies beyond the right or bottom edge of
	    // the usable desktop. For example, with a 1920-wide desktop, a saved x of 2500 and a pad
	    // 100 wide, x becomes 1820. Left and top are not adjusted.
	    Point lastPoint = BriteriaApp.preferences.getPoint(Preferences.DROP_PAD_POSITION);
	    
	    Rectangle desktopRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	    
	    int newX = lastPoint.x, newY = lastPoint.y;
	    
	    if (lastPoint.x > desktopRect.x + desktopRect.width)
	    	newX = desktopRect.x + desktopRect.width - getWidth();
	    if (lastPoint.y > desktopRect.y + desktopRect.height)
	    	newY = desktopRect.y + desktopRect.height - getHeight();
	    
	    setLocation(newX,newY);
	}
		
	/**
	 * Creates the popup menu.
	 * 
	 * @see #popupMenu
	 */
	private void createPopupMenu()
	{			
		popupMenu = new JPopupMenu();		
		// A heavyweight popup gets its own window, so the menu is not clipped to the small pad.
		popupMenu.setLightWeightPopupEnabled(false);	
		
		JMenuItem newPostItem = new JMenuItem(newPostAction);		
		popupMenu.add(newPostItem);
		
		JMenuItem postItemsItem = new JMenuItem(postItemsAction);
		popupMenu.add(postItemsItem);
		
		JMenuItem clearItemsItem = new JMenuItem(clearItemsAction);		
		popupMenu.add(clearItemsItem);	
		
		JMenuItem openBlogManagerItem = new JMenuItem(new OpenBlogManagerAction());
		popupMenu.add(openBlogManagerItem);
		
		JMenuItem preferencesItem = new JMenuItem(PreferencesDialog.ShowPreferencesAction.getInstance());
   		popupMenu.add(preferencesItem);
   		
		popupMenu.addSeparator();
		
		// onTopMenuItem exists only on Windows. setOnTop checks the same condition before touching
		// it.
		if (LookUtils.IS_OS_WINDOWS)
		{
			JMenuItem toggleDropPadItem = new JMenuItem(BriteriaApp.wm.getToggleDropPadAction());
			popupMenu.add(toggleDropPadItem);
			
			onTopMenuItem = new JCheckBoxMenuItem(new ToggleOnTopAction());
			popupMenu.add(onTopMenuItem);
			
			popupMenu.addSeparator();
		}
		
		JMenuItem aboutItem = new JMenuItem(WindowManager.OpenAboutDialogAction.getInstance());   		
		popupMenu.add(aboutItem);
		
		JMenuItem exitItem = new JMenuItem(ExitAction.getInstance());   		
		popupMenu.add(exitItem);
	}
	
	/**
	 * Sets whether the window stays always on top.
	 * 
	 * @param toOnTop whether the window should stay always on top
	 */
	public void setOnTop(boolean toOnTop)
	{
		// On other systems this does nothing, so onTop and the stored preference stay unchanged.
		if (LookUtils.IS_OS_WINDOWS)
		{
			onTop = toOnTop;
			Win32Utils.setOnTop(this,onTop);
			onTopMenuItem.setSelected(onTop);
			BriteriaApp.preferences.setPreference(Preferences.DROP_PAD_ONTOP, new Boolean(onTop));
		}
	}
		
	public void paint(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		
		if (isHot)
		{
			int width = getWidth();
			int height = getHeight();
			
			// Draws into a separate ARGB buffer so the half-transparent red overlay blends with
			// the image without changing the composite of g.
			BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
			
			Graphics2D imageGraphics = (Graphics2D)image.getGraphics();
			imageGraphics.drawImage(dropPad,null,0,0);
			imageGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.50f));
			imageGraphics.setColor(Color.RED);
			imageGraphics.fillRect(0,0,width,height);
			
			g2d.drawImage(image,null,0,0);			
		}
		else
		{
			g2d.drawImage(dropPad,null,0,0);
		}		
	}
	
	/**
	 * Called to notify the drop pad window of dropped data. 
	 * This will turn the window red momentarily.
	 */
	private void dataDropped()
	{
		// A Swing Timer fires on the event dispatch thread, so isHot is cleared there. Each drop
		// starts its own non-repeating timer.
		isHot = true;
		repaint();
		
		// turn the window red for 1/10 of a second
		Timer timer = new Timer(100, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				isHot = false;
				DropPad.this.repaint();
			}
		}
		);
		
		timer.setRepeats(false);
		
		timer.start();
	}	
	
	/**
	 * Shows the popup menu if the mouse event is a popup trigger. 
	 * 
	 * @param e the mouse event
	 */
	private void showPopup(MouseEvent e)
	{
	    // Platforms raise the popup trigger on press or on release, which is why both mouse
	    // handlers call this.
	    if (e.isPopupTrigger())
	    {	        
	        popupMenu.show(e.getComponent(), e.getX(), e.getY());	        
	    }		
	}
	
	/**
	 * Handles data dropped onto the drop pad.
	 * 
	 * The dropped data is added to the collected items.
	 *
	 */
	private class DropHandler extends TransferHandler
	{	
		/** A DataFlavor that signals URL drop operations. */
		private DataFlavor urlFlavor;
		
		/**
		 * Default constructor. Creates the URL Data Flavor.
		 * 
		 * 
		 */
		public DropHandler()
		{
			urlFlavor = null;
			try 
			{
				urlFlavor = new DataFlavor("application/x-java-url; class=java.net.URL");
			}
			catch (ClassNotFoundException exception ) 
			{
				Logger.error("Unable to create URL Data Flavor");
			}
		}
		
		/**
		 * Returns <code>true</code> if one of the data flavors 
		 * can be imported. File lists, URLs and textual data, like
		 * HTML, RTF, or plain text can be imported.
		 * 
		 * @param dataFlavors a list of flavours of the data about to be dropped
		 */
		public boolean canImport(JComponent component, DataFlavor[] dataFlavors)
		{
			// An empty flavor array returns false.
			for (int iAux = 0; iAux < dataFlavors.length; iAux ++)
			{		
				if (dataFlavors[iAux].equals(DataFlavor.javaFileListFlavor) ||
					dataFlavors[iAux].equals(urlFlavor) || DataFlavor.selectBestTextFlavor(dataFlavors) != null)
					return true;
			}
			
			return false;
		}
		
		/**
		 * Imports the dropped data. 
		 * 
		 * @param trans the transferable
		 * @see DragDropAction#handleData(Transferable)
		 */
		public boolean importData(JComponent component,Transferable trans)
		{
			// handleData returns null for unsupported or unreadable data. The result is passed on
			// as it is, and the drop is always reported as accepted.
			Object droppedData = DragDropAction.handleData(trans);
			
			collectedItems.add(droppedData);
			
			dataDropped();
			
			return true;
		}
	}
	
	
	
	/**
	 * Action class for "Always on Top".
	 *
	 */
	private class ToggleOnTopAction extends AbstractAction
	{
		 public ToggleOnTopAction()
		 {			 
			 putValue(Action.NAME, UIUtils.getStringsBundle().getString("droppad_alwaysontop"));
			 putValue(Action.SHORT_DESCRIPTION, UIUtils.getStringsBundle().getString("droppad_alwaysontop_description"));
		 }
		
		 public void actionPerformed(ActionEvent e)
	     {			 
			 setOnTop(!onTop);
	     }	 
	};
	
	private class NewPostAction extends NewPostEnabledAction
	{
		public NewPostAction()
		{
			putValue(Action.NAME, UIUtils.getStringsBundle().getString("droppad_new_post"));
			putValue(Action.SHORT_DESCRIPTION, UIUtils.getStringsBundle().getString("droppad_new_post_description"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			new SwingWorker()
			{
				public Object construct()
				{
					try
					{
						// invokeAndWait blocks this thread until the editor has opened. Any
						// exception it throws, including the one raised when it is called on the
						// event dispatch thread, is ignored.
						SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									BriteriaApp.wm.openPostEditor();	
								}
							}
						);						
					}
					catch(Exception ex) 
					{
						// nothing to do
					}
					
					return null;
				}
				
				public void finished()
				{
					setCursor(Cursor.getDefaultCursor());
				}
			}.start();
		}
	}

	@Override
	public void mouseClicked(MouseEvent ev) 
	{	
		// With "editor", collected items are posted if there are any, and otherwise a new post is
		// started. With "manager", the blog manager opens. Any other value does nothing.
		if(ev.getClickCount() == 2)
		{			
			if(BriteriaApp.preferences.getString(Preferences.DROP_PAD_DOUBLECLICK).equals("editor") && newPostAction.isEnabled()) 
			{				
				ActionEvent dummyEvt = new ActionEvent(this,0,null);
				
				if(collectedItems.getCollectedItems().size() > 0)							
					postItemsAction.actionPerformed(dummyEvt);							
				else	
					newPostAction.actionPerformed(dummyEvt);
			}			
			else if(BriteriaApp.preferences.getString(Preferences.DROP_PAD_DOUBLECLICK).equals("manager")) 
				BriteriaApp.wm.openBlogManager();
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) 
	{
	}

	@Override
	public void mouseExited(MouseEvent arg0) 
	{
	}

	@Override
	public void mousePressed(MouseEvent ev) 
	{
		showPopup(ev);
	}

	@Override
	public void mouseReleased(MouseEvent ev) 
	{
		showPopup(ev);
	}
	
	private class OpenBlogManagerAction extends WindowManager.OpenBlogManagerAction
	{		
		public OpenBlogManagerAction()
		{
			// The superclass is an inner class of WindowManager, so its enclosing instance has to
			// be supplied explicitly.
			BriteriaApp.wm.super();
		}
		
		public void actionPerformed(ActionEvent e)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			new SwingWorker()
			{
				public Object construct()
				{
					try
					{
						SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									BriteriaApp.wm.openBlogManager();	
								}
							}
						);						
					}
					catch(Exception ex) 
					{
						// nothing to do
					}
					
					return null;
				}
				
				public void finished()
				{
					setCursor(Cursor.getDefaultCursor());
				}
			}.start();
		}	
	}	
}
