/*
 * Builds and drives the blog manager window: a list of configured blogs, a sortable table of the
 * selected blog's posts, a read-only HTML preview of the selected post, and a toolbar with a post
 * search. Selection flows downward through valueChanged. Choosing a blog ends any search, loads
 * that blog into postListModel and selects the first post row. That fires a post-selection event,
 * which refreshSelectedPost renders into the preview. The postListRefreshing flag, shared by
 * setPostListBlog and valueChanged, keeps selection events raised during a model reload from
 * rendering the preview. Blog and post deletion go through the DAOs and HibernateUtil, committing
 * only after every step succeeds and rolling back otherwise.
 */
package com.briteria.ui;

import com.jgoodies.looks.LookUtils;
import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.Preferences;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.persistence.BriteriaPersistenceException;
import com.briteria.publishing.BlogUtil;
import com.briteria.publishing.xmlrpc.BlogOperationException;
import com.briteria.publishing.xmlrpc.BlogOperationNotSupportedException;
import com.briteria.util.BrowserLaunch;
import com.realobjects.eop.bean.EditorBean;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class BlogManager extends JFrame
        implements WindowListener, ListSelectionListener, MouseListener, ActionListener {

	// Constants
	private static final String PRE_ENTRY_CONTENT = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\"><html><head><title></title></head><body>";
	private static final String POST_ENTRY_CONTENT = "</body></html>";

	/**
	 * Shows BriteriaApp.blogs with single selection; its selection decides which blog the post
	 * table shows.
	 */
	private JList blogList;
	private JPopupMenu blogListMenu;
	private SortedJTable postList;
	/**
	 * Holds the posts of one blog, or the search results while inSearchMode is true;
	 * getSelectedPost reads rows from it by table row index.
	 */
	BlogPostTableModel postListModel;
	/**
	 * Second card of the CardLayout panel built in createPostList; its parent is that panel, which
	 * doPostSearch and endPostSearch use to switch between the "posts" and "noposts" cards.
	 */
	private JComponent noPostsIndicator;
	private JPopupMenu postListMenu;
	private Box statusBar;
	JLabel statusBarText;
	private JTextField searchField;
	// Components
	private EditorBean htmlViewer;
	private JLabel postTitle;
	// Actions. Set by constructor
	Action syncBlogPostsAction;
	Action addBlogAction;
	private Action deleteBlogAction;
	private Action copyPermanlinkAction;
	private Action viewPostAction;
	private Action showBlogPropertiesAction;
	private Action clearSearchResultAction;
	private Action newPostAction;
	private Action editPostAction;
	private Action deletePostAction;
	/**
	 * Background for alternate rows in both the blog list and the post table; the other rows keep
	 * the component's own background.
	 */
	private Color oddColor = new Color(237, 243, 254);
	private Color previewTitleColor = new Color(184, 216, 109);
	ResourceBundle stringBundle;
	/**
	 * True from a non-empty search until endPostSearch runs; while it is set, the clear-search
	 * action is enabled and the table shows search results.
	 */
	boolean inSearchMode = false;
	/**
	 * Set only while postListModel.setBlog runs, so valueChanged ignores post-selection events
	 * raised by the reload.
	 */
	private boolean postListRefreshing = false;

	public BlogManager() {
		setIconImage(UIUtils.getIcon("briteria").getImage());
		// Closing is handled entirely in windowClosing, which decides between exiting the
		// application and only closing this window.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		stringBundle = UIUtils.getStringsBundle();
		setTitle(stringBundle.getString("blog_manager_title"));

		syncBlogPostsAction = new SyncBlogPostsAction();
		addBlogAction = new AddBlogAction();
		deleteBlogAction = new DeleteBlogAction();
		copyPermanlinkAction = new CopyPermalinkAction();
		viewPostAction = new ViewPostAction();
		showBlogPropertiesAction = new ShowBlogPropertiesAction();
		clearSearchResultAction = new ClearSearchResultsAction();
		// Enabled only while a search is active; doPostSearch turns it on and endPostSearch turns
		// it off.
		clearSearchResultAction.setEnabled(false);
		newPostAction = new NewPostAction();
		editPostAction = new EditPostAction();
		deletePostAction = new DeleteBlogPostAction();

		// Menus are built after every action exists, because the menu bar and both context menus
		// take these Action objects.
		createMenus();

		Container c = getContentPane();
		c.add(createToolbar(), BorderLayout.PAGE_START);

		// Main content, that is, the split pane.
		JSplitPane upperSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		UIUtils.removeSplitterBorder(upperSplit);
		upperSplit.setDividerSize(3);
		upperSplit.setLeftComponent(createBlogList());
		upperSplit.setRightComponent(createPostList());
		createHtmlViewer();

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		UIUtils.removeSplitterBorder(split);
		split.setDividerSize(3);
		split.setResizeWeight(0.5);
		split.setTopComponent(upperSplit);
		split.setBottomComponent(createHtmlViewer());
		c.add(split, BorderLayout.CENTER);
		c.add(createStatusBar(), BorderLayout.PAGE_END);

		// This runs after the post list and viewer exist, since the selection event reaches
		// valueChanged, which uses postListModel, postList and the viewer.
		if (BriteriaApp.blogs.size() > 0)
			blogList.setSelectedIndex(0); // fires valueChanged, which loads the posts

		// pack lays out the components first; the size and position saved by closeManager then
		// replace the packed size.
		pack();
		setSize(BriteriaApp.preferences.getDimension(Preferences.BLOG_MANAGER_DIMENSION));
		setLocation(BriteriaApp.preferences.getPoint(Preferences.BLOG_MANAGER_POSITION));
	}

	private JComponent createStatusBar() {
		statusBar = Box.createHorizontalBox();
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		statusBarText = new JLabel(" ");
		statusBar.add(statusBarText);
		
		return statusBar;
	}

	private JComponent createToolbar() {
		JToolBar toolBar = new JToolBar();
		toolBar.putClientProperty("Plastic.is3D", Boolean.TRUE);
		toolBar.setRollover(true);
		toolBar.setFloatable(false);

		// new post button
		JButtonX newPostButton = new JButtonX(newPostAction);
		// Large icon with the text underneath; each of the three toolbar buttons gets the same
		// setup.
		newPostButton.setUseLargeIcon(true);
		newPostButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		newPostButton.setHorizontalTextPosition(SwingConstants.CENTER);
		toolBar.add(newPostButton);

		// sync posts button
		JButtonX syncPostsButton = new JButtonX(syncBlogPostsAction);
		syncPostsButton.setUseLargeIcon(true);
		syncPostsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		syncPostsButton.setHorizontalTextPosition(SwingConstants.CENTER);
		toolBar.add(syncPostsButton);

		// add blog button
		JButtonX addBlogButton = new JButtonX(addBlogAction);
		addBlogButton.setUseLargeIcon(true);
		addBlogButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		addBlogButton.setHorizontalTextPosition(SwingConstants.CENTER);
		toolBar.add(addBlogButton);

		// horizontal glue
		toolBar.add(Box.createHorizontalGlue());

		// search label
		toolBar.add(new JLabel(stringBundle.getString("search")));

		// search field
		searchField = new JTextField();
		// Fixing both the preferred and the maximum width at 150 pixels keeps the toolbar's box
		// layout from stretching the field, while the height stays the field's natural height.
		Dimension dim = searchField.getPreferredSize();
		dim.width = 150;
		searchField.setMaximumSize(dim);
		searchField.setPreferredSize(dim);
		// Pressing Enter in the field fires actionPerformed, which runs doPostSearch.
		searchField.addActionListener(this);
		toolBar.add(searchField);

		// clear search results button
		toolBar.add(new JButton(clearSearchResultAction));

		// right margin strut
		toolBar.add(Box.createHorizontalStrut(5));

		return toolBar;
	}

	private void createMenus() {
		setJMenuBar(MainMenuFactory.createBlogManagerMenuBar(this));

		// blog list context menu
		blogListMenu = new JPopupMenu();
		blogListMenu.add(new JMenuItem(showBlogPropertiesAction));
		blogListMenu.add(new JMenuItem(syncBlogPostsAction));
		blogListMenu.addSeparator();
		blogListMenu.add(new JMenuItem(addBlogAction));
		blogListMenu.add(new JMenuItem(deleteBlogAction));

		// post list context menu
		postListMenu = new JPopupMenu();
		postListMenu.add(new JMenuItem(editPostAction));
		postListMenu.add(new JMenuItem(deletePostAction));
		postListMenu.add(new JMenuItem(copyPermanlinkAction));
		postListMenu.add(new JMenuItem(viewPostAction));
	}

	private JComponent createBlogList() {
		blogList = new JList(BriteriaApp.blogs);
		// The prototype value makes the list size its cells from this 15-character string instead
		// of measuring every blog, which gives a fixed preferred width.
		blogList.setPrototypeCellValue("mmmmmmmmmmmmmmm");
		Color oldColor = blogList.getBackground();
		blogList.setCellRenderer(new ZebraListCellRenderer(oldColor, oddColor));
		blogList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		blogList.addListSelectionListener(this);
		blogList.addMouseListener(this);
		JScrollPane scrollPane = new JScrollPane(blogList);

		Box box = Box.createHorizontalBox();
		box.add(new JLabel(stringBundle.getString("blog_list_title")));

		Box blogBox = Box.createVerticalBox();
		blogBox.add(box);
		blogBox.add(scrollPane);

		return blogBox;
	}

	private JComponent createPostList() {
		// Starts with no blog; setPostListBlog fills it once a blog is selected.
		postListModel = new BlogPostTableModel(null);
		postList = new SortedJTable(postListModel);
		postList.setShowGrid(false);

		Color oldColor = postList.getBackground();
		// All three value types get the same striped renderer, so every column alternates its
		// colours in step.
		postList.setDefaultRenderer(Icon.class, new ZebraTableCellRenderer(oldColor, oddColor));

		postList.setDefaultRenderer(String.class, new ZebraTableCellRenderer(oldColor, oddColor));

		postList.setDefaultRenderer(Date.class, new ZebraTableCellRenderer(oldColor, oddColor));

		postList.getTableHeader().setReorderingAllowed(false);
		// Sizes column 0 to fit its header. The header renderer is asked for the component it
		// would draw for that header value, and that component's minimum and maximum widths plus 5
		// pixels become the column's limits. For example, a header 20 pixels wide gives a 25-pixel
		// maximum.
		TableCellRenderer renderer = postList.getTableHeader().getDefaultRenderer();
		Object value = postList.getColumnModel().getColumn(0).getHeaderValue();
		Component c = renderer.getTableCellRendererComponent(postList,
				value, false, false, 0, 0);
		TableColumn column = postList.getColumnModel().getColumn(0);
		column.setMinWidth(c.getMinimumSize().width + 5);
		column.setMaxWidth(c.getMaximumSize().width + 5);
		column.setPreferredWidth(c.getPreferredSize().width);

		postList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		postList.addMouseListener(this);
		postList.getSelectionModel().addListSelectionListener(this);
		// The user can't switch sorting off, and the table starts sorted on column 2 in descending
		// order.
		postList.setAllowNotSorted(false);
		postList.setSortingStatus(2, SortedJTable.DESCENDING);

		JScrollPane scrollPane = new JScrollPane(postList);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.getViewport().setBackground(postList.getBackground());
		noPostsIndicator = new JLabel("No posts found");

		// CardLayout shows the first card added, so the table stays visible until a search finds
		// nothing.
		JPanel pane = new JPanel(new CardLayout());
		pane.add(scrollPane, "posts");
		pane.add(noPostsIndicator, "noposts");

		return pane;
	}

	private JPanel createHtmlViewer() {
		// viewerConfig.xml is looked up next to this class. If the lookup, the license step or the
		// config load fails, only an error is logged, and the viewer is still set up and added.
		URL url = BlogManager.class.getResource("viewerConfig.xml");

		htmlViewer = new EditorBean();
		try {
			htmlViewer.setLicenseKey(BriteriaApp.roLicense);
			htmlViewer.setConfig(htmlViewer.getFileContents(url.toString(), "UTF8"));
		}
		catch (Exception e) {
			Logger.error("Unable to configure HTML Viewer");
		}
		// Read-only mode with only the WYSIWYG area makes the editor bean serve as a preview pane.
		htmlViewer.setReadOnly(true);
		htmlViewer.setShowWYSIWYGAreaOnly(true);
		htmlViewer.setEncoding("UTF8");
		JPanel viewerPanel = new JPanel(new BorderLayout());
		viewerPanel.setBorder(BorderFactory.createEmptyBorder());
		viewerPanel.add(htmlViewer, BorderLayout.CENTER);

		// Shows the selected post's title in bold with a published or draft icon;
		// refreshSelectedPost updates it.
		postTitle = new JLabel();
		postTitle.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		postTitle.setVerticalAlignment(SwingConstants.CENTER);
		postTitle.setHorizontalAlignment(SwingConstants.LEADING);
		postTitle.setHorizontalTextPosition(SwingConstants.TRAILING);
		postTitle.setVerticalTextPosition(SwingConstants.CENTER);
		postTitle.setIconTextGap(10);
		viewerPanel.add(postTitle, BorderLayout.PAGE_START);

		return viewerPanel;
	}


	/**
	 * Returns the post in the selected table row, or null when no row is selected, since
	 * getSelectedRow then gives -1.
	 */
	private BlogPost getSelectedPost() {
		BlogPost selBlogPost = null;
		int row = postList.getSelectedRow();
		if (row != -1) {
			selBlogPost = postListModel.getValueAt(row);
		}

		return selBlogPost;
	}

	/**
	 * Null when nothing is selected in the blog list.
	 */
	final Blog getSelectedBlog() {
		return (Blog) blogList.getSelectedValue();
	}

	private void showAddBlogWizard() {
		new AddBlogWizard(BlogManager.this, true).setVisible(true);
	}

	private void showBlogProperties() {
		new BlogPropertiesDialog(getSelectedBlog(), this, true).setVisible(true);
	}


	private void openPostEditor() {
		openPostEditor(null);
	}

	/**
	 * Chooses the editor call by what is available. With a post, it edits that post. Without one,
	 * it starts a new post for the selected blog, or a blank one when no blog is selected.
	 */
	private void openPostEditor(BlogPost post) {
		if (post == null && getSelectedBlog() == null)
			BriteriaApp.wm.openPostEditor();
		else if (post == null)
			BriteriaApp.wm.openPostEditor(getSelectedBlog());
		else
			BriteriaApp.wm.openPostEditor(post);
	}

	/**
	 * Handles the selection events of both lists; the getValueIsAdjusting check skips the
	 * in-between events of a drag, so each case runs once per settled selection.
	 */
	public void valueChanged(ListSelectionEvent e) {
		Object source = e.getSource();
		if ((source == blogList) && !e.getValueIsAdjusting()) {
			// Any search is dropped before the reload, so the table shows the new blog's full post
			// list.
			endPostSearch();
			setPostListBlog();
			// The count is read from the model after the reload; for example, a blog with 12 posts
			// fills the n-posts pattern with 12.
			String statusMsg = MessageFormat.format(
					stringBundle.getString("blog_manager_n_posts"),
					new Integer(postListModel.getRowCount()));
			statusBarText.setText(statusMsg);
			// Selecting row 0 fires a post-selection event, which renders the first post because
			// postListRefreshing is false again by this point.
			if (postList.getRowCount() > 0)
				postList.changeSelection(0, 0, false, false);
		}
		else if ((source == postList.getSelectionModel()) &&
				!e.getValueIsAdjusting() && !postListRefreshing) {
			refreshSelectedPost();
		}
	}

	/**
	 * Renders the selected post into the preview: its body wrapped in the XHTML prefix and suffix,
	 * its title in bold and a published or draft icon. With no selection, the title, icon and
	 * viewer are all cleared.
	 */
	final void refreshSelectedPost() {
		// Get a handle to the selected post
		BlogPost selBlogPost = getSelectedPost();
		String nc = "";
		if (selBlogPost != null) {
			String s = "";
			// A convert-breaks value of __default__, in any letter case, sends the body through
			// BlogUtil.nl2br first; any other value, or null, passes the content through
			// unchanged.
			if ((selBlogPost.getConvertBreaks() != null) &&
					selBlogPost.getConvertBreaks().equalsIgnoreCase("__default__"))
				s = PRE_ENTRY_CONTENT +
						BlogUtil.nl2br(selBlogPost.getContent()) + POST_ENTRY_CONTENT;
			else
				s = PRE_ENTRY_CONTENT + selBlogPost.getContent() + POST_ENTRY_CONTENT;
			postTitle.setText("<html><b>" + selBlogPost.getTitle() + "</b></html>");

			if (selBlogPost.isPosted())
				postTitle.setIcon(UIUtils.getIcon("publishedq"));
			else
				postTitle.setIcon(UIUtils.getIcon("draftq"));
			// A viewer failure is logged together with the generated HTML, and the title and icon
			// set above stay as they are.
			try {
				htmlViewer.setHTMLData(s);
			}
			catch (Exception e) {
				Logger.error("Error when setting viewer content: " + s);
				Logger.error(e.getMessage());
			}
		}
		else {
			postTitle.setText("");
			postTitle.setIcon(null);
			try {
				htmlViewer.clear();
			}
			catch (Exception e) {
				Logger.error("Error clearing preview: " + e.getMessage());
			}
		}
	}

	/**
	 * With an empty blog list, this clears the post selection and loads no blog, so the table
	 * empties; otherwise it loads the selected blog.
	 */
	private void setPostListBlog() {
		if (blogList.getModel().getSize() > 0)
			setPostListBlog(getSelectedBlog());
		else {
			postList.clearSelection();
			setPostListBlog(null);
		}
	}

	private void setPostListBlog(Blog blog) {
		// The flag brackets the model change; valueChanged checks it to skip preview refreshes
		// during the reload.
		postListRefreshing = true;
		postListModel.setBlog(blog);
		postListRefreshing = false;
	}

	/**
	 * Hands the work to SyncBlogPostsWorker through start() and passes num and replaceLocal on
	 * unchanged.
	 */
	private void synchronizeBlogPosts(Blog blog, int num, boolean replaceLocal) {
		new SyncBlogPostsWorker(this, blog, num, replaceLocal).start();
	}

	/**
	 * Deletes the selected blog after a yes/no confirmation. The database delete is committed
	 * first, and only then is the blog removed from BriteriaApp.blogs and the selection moved.
	 */
	private void deleteBlog() {
		Blog blog = getSelectedBlog();
		if (blog == null) return;

		Object[] messageArgs = new Object[] {blog.getName()};
		if (JOptionPane.showConfirmDialog(this,
				MessageFormat.format(stringBundle.getString("delete_blog_confirm_description"),
						messageArgs), stringBundle.getString("delete_blog_confirm_title"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			try {
				BlogDAO bdao = new BlogDAO();
				// Locking on the blog keeps the reattach, delete and commit together against other
				// code that synchronizes on the same Blog object.
				synchronized (blog) {
					bdao.reattachBlog(blog);
					bdao.deleteBlog(blog);
					HibernateUtil.commitAndClose();
				}
				// The blog is removed from the shared list only after the commit succeeds; on a
				// persistence error it stays listed.
				BriteriaApp.blogs.remove(blog);
				// Clearing first makes setSelectedIndex(0) always a change to the selection, so
				// valueChanged fires and reloads the posts for the new first blog, even if index 0
				// was selected before.
				blogList.clearSelection();
				if (blogList.getModel().getSize() > 0)
					blogList.setSelectedIndex(0);
				else
					blogList.clearSelection();
			}
			catch (BriteriaPersistenceException e) {
				// The database work is rolled back before the dialog is shown. The dialog reads
				// e.getCause(), so the persistence exception is expected to carry a cause.
				HibernateUtil.rollbackAndClose();
				messageArgs = new Object[] {blog.getName(), e.getCause().getMessage()};
				JOptionPane.showMessageDialog(this,
						MessageFormat.format(stringBundle.getString("delete_blog_db_error"), messageArgs),
						stringBundle.getString("delete_post_error_title"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Deletes the selected post after a confirmation whose checkbox limits the delete to the local
	 * copy; otherwise the post is also deleted on the server through post.delete().
	 */
	private void deleteBlogPost() {
		BlogPost post = getSelectedPost();
		if (post == null) return;
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JCheckBox localOnlyCheckBox = new JCheckBox(stringBundle.getString("delete_post_local_copy_only"));
		panel.add(new JLabel(stringBundle.getString("delete_post_confirm_description")));
		panel.add(localOnlyCheckBox);
		if (JOptionPane.showConfirmDialog(this, panel,
				stringBundle.getString("delete_post_confirm_title"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			try {
				BlogPostDAO bpdao = new BlogPostDAO();
				// The local delete runs before the server delete, but nothing is committed until
				// both finish. A server failure therefore rolls back the local delete, and the
				// post stays in the database.
				bpdao.reattachBlogPost(post);
				bpdao.deleteBlogPost(post);
				if (!localOnlyCheckBox.isSelected())
					post.delete();
				HibernateUtil.commitAndClose();

				// The in-memory removal comes last, after the commit, so the blog's post list
				// changes only once the delete is persisted.
				post.getBlog().removePost(post);
			}
			catch (BlogOperationNotSupportedException e) {
				JOptionPane.showMessageDialog(this,
						stringBundle.getString("delete_post_not_supported_description"),
						stringBundle.getString("delete_post_error_title"),
						JOptionPane.ERROR_MESSAGE);
				HibernateUtil.rollbackAndClose();
			}
			catch (BlogOperationException e) {
				Object[] messageArgs = new Object[] {e.getMessage()};
				JOptionPane.showMessageDialog(this,
						MessageFormat.format(stringBundle.getString("delete_post_server_error"), messageArgs),
						stringBundle.getString("delete_post_error_title"),
						JOptionPane.ERROR_MESSAGE);
				HibernateUtil.rollbackAndClose();
			}
			catch (BriteriaPersistenceException e) {
				Object[] messageArgs = new Object[] {e.getCause().getMessage()};
				JOptionPane.showMessageDialog(this,
						MessageFormat.format(stringBundle.getString("delete_post_db_error"), messageArgs),
						stringBundle.getString("delete_post_error_title"),
						JOptionPane.ERROR_MESSAGE);
				HibernateUtil.rollbackAndClose();
			}
		}
	}


	/* WindowListener interface */
	public void windowOpened(WindowEvent e) {}

	/**
	 * On Linux, closing asks for confirmation, then saves the window state and exits the JVM; a No
	 * leaves the window open. On other systems, closing only closes the manager.
	 */
	public void windowClosing(WindowEvent e) {
		if (LookUtils.IS_OS_LINUX) {
			if (queryForExit()) {
				closeManager();
				System.exit(0);
			}
		}
		else
			closeManager();
	}

	/**
	 * Saves the current size and position under the same preference keys the constructor reads,
	 * then hides the window, flushes the viewer and disposes the frame.
	 */
	public void closeManager() {
		BriteriaApp.preferences.setPreference(Preferences.BLOG_MANAGER_DIMENSION, getSize());
		BriteriaApp.preferences.setPreference(Preferences.BLOG_MANAGER_POSITION, getLocation());
		setVisible(false);
		htmlViewer.flush();
		dispose();
	}

	/**
	 * Any answer other than Yes, including dismissing the dialog, returns false.
	 */
	private boolean queryForExit() {
		boolean exit = false;
		int rc = JOptionPane.showConfirmDialog(this, stringBundle.getString("blog_manager_confirm_exit"),
				stringBundle.getString("blog_manager_confirm_exit_title"),
				JOptionPane.YES_NO_OPTION);
		if (rc == JOptionPane.YES_OPTION)
			exit = true;

		return exit;
	}

	public void windowClosed(WindowEvent e) {}

	public void windowIconified(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowActivated(WindowEvent e) {}

	public void windowDeactivated(WindowEvent e) {}


	/* MouseListener */
	public void mouseClicked(MouseEvent e) {
		// A double click on a post runs the edit action directly, but only while that action is
		// enabled.
		if ((e.getSource() == postList) && (e.getClickCount() == 2) && editPostAction.isEnabled()) {
			ActionEvent evt = new ActionEvent(this, 0, "");
			editPostAction.actionPerformed(evt);
		}
	}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {
		// A right-button press first selects the item under the pointer, so the context menu's
		// actions apply to that post or blog. When rowAtPoint or locationToIndex finds no item, it
		// returns -1 and the selection is left alone.
		if (e.getButton() == MouseEvent.BUTTON3) {
			if (e.getSource() == postList) {
				int i = postList.rowAtPoint(e.getPoint());
				if (i != -1)
					postList.changeSelection(i, 0, false, false);
			}
			else if (e.getSource() == blogList) {
				int idx = blogList.locationToIndex(e.getPoint());
				if (idx != -1)
					blogList.setSelectedIndex(idx);
			}
		}
		// popupMenus is called on both press and release because isPopupTrigger is true on press
		// on some platforms and on release on others.
		popupMenus(e);
	}

	public void mouseReleased(MouseEvent e) {
		popupMenus(e);
	}

	/**
	 * Shows the context menu that matches the source component, at the pointer position.
	 */
	private void popupMenus(MouseEvent e) {
		if (e.isPopupTrigger()) {
			if (e.getSource() == blogList) {
				blogListMenu.show(e.getComponent(), e.getX(), e.getY());
			}
			else if (e.getSource() == postList) {
				postListMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}


	/* ActionListener interface */
	public void actionPerformed(ActionEvent e) {
		// The search field is the only component registered with this listener.
		if (e.getSource() == searchField)
			doPostSearch();
	}

	/**
	 * Resets any earlier search, then searches only when the field isn't empty, so an empty field
	 * just leaves the full post list showing. A search with no hits clears the selection and swaps
	 * the table for the no-posts card.
	 */
	private void doPostSearch() {
		endPostSearch();
		String searchString = searchField.getText();
		if (searchString.length() > 0) {
			inSearchMode = true;
			clearSearchResultAction.setEnabled(true);
			postListModel.setSearchParameters(searchString);
			if (postListModel.getRowCount() > 0)
				postList.changeSelection(0, 0, false, false);
			else {
				postList.clearSelection();
				// noPostsIndicator's parent is the CardLayout panel from createPostList.
				Container viewport = noPostsIndicator.getParent();
				((CardLayout) noPostsIndicator.getParent().getLayout()).show(viewport, "noposts");
			}
		}
	}

	/**
	 * Undoes doPostSearch: it restores the model's full list, disables the clear action and shows
	 * the table card again. It does nothing when no search is active, so valueChanged and
	 * doPostSearch can call it unconditionally.
	 */
	private void endPostSearch() {
		if (inSearchMode) {
			inSearchMode = false;
			postListModel.clearSearch();
			clearSearchResultAction.setEnabled(false);
			Container viewport = noPostsIndicator.getParent();
			((CardLayout) noPostsIndicator.getParent().getLayout()).show(viewport, "posts");
		}
	}


	/* Internal classes */
	protected class ClearSearchResultsAction extends AbstractAction {

		public ClearSearchResultsAction() {
			super();
			putValue(Action.SMALL_ICON, UIUtils.getIcon("clear_search"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("clear_search_description"));
		}

		public void actionPerformed(ActionEvent ae) {
			endPostSearch();
		}
	}

	/**
	 * Opens the editor for a new post in the selected blog, or a blank one when no blog is
	 * selected; the hot and large icons serve the large-icon toolbar button.
	 */
	protected class NewPostAction extends NewPostEnabledAction {

		NewPostAction() {
			super();
			putValue(Action.NAME,
					UIUtils.getStringsBundle().getString("new_post"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("new_post_description"));
			putValue(Action.SMALL_ICON, UIUtils.getIcon("new_small"));
			putValue(AbstractActionX.SMALL_ICON_HOT, UIUtils.getIcon("newhot_small"));
			putValue(AbstractActionX.LARGE_ICON, UIUtils.getIcon("new_large"));
			putValue(AbstractActionX.LARGE_ICON_HOT, UIUtils.getIcon("newhot_large"));
		}

		public void actionPerformed(ActionEvent evt) {
			openPostEditor();
		}
	}

	protected class EditPostAction extends AbstractAction {

		public EditPostAction() {
			super();
			putValue(Action.NAME,
					UIUtils.getStringsBundle().getString("edit_post"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("edit_post_description"));
		}

		/**
		 * With no row selected, post is null, and openPostEditor then starts a new post instead of
		 * editing one.
		 */
		public void actionPerformed(ActionEvent evt) {
			BlogPost post = getSelectedPost();
			openPostEditor(post);
		}
	}

	protected class DeleteBlogPostAction extends AbstractAction {

		public DeleteBlogPostAction() {
			putValue(Action.NAME,
					UIUtils.getStringsBundle().getString("delete_blogpost"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("delete_blogpost_description"));
			putValue(Action.SMALL_ICON, UIUtils.getIcon("deletehot_small"));
		}

		public void actionPerformed(ActionEvent evt) {
			deleteBlogPost();
		}
	}

	protected class CopyPermalinkAction extends AbstractAction {

		public CopyPermalinkAction() {
			super();
			putValue(Action.NAME,
					UIUtils.getStringsBundle().getString("copy_permalink"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("copy_permalink_description"));
		}

		/**
		 * Puts the selected post's link on the system clipboard, with the selection object as both
		 * the contents and the owner.
		 */
		public void actionPerformed(ActionEvent ae) {
			BlogPost selBlogPost = getSelectedPost();
			if (selBlogPost != null) {
				String text = selBlogPost.getLink();
				StringSelection st = new StringSelection(text);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(st, st);
			}
		}
	}

	protected class ViewPostAction extends AbstractAction {

		public ViewPostAction() {
			super();
			putValue(Action.NAME,
					UIUtils.getStringsBundle().getString("view_post"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("view_post_description"));
			putValue(Action.SMALL_ICON, UIUtils.getIcon("viewpost_small"));
		}

		/**
		 * Opens the link in the browser only when the post has a non-empty link.
		 */
		public void actionPerformed(ActionEvent ae) {
			BlogPost selBlogPost = getSelectedPost();
			if (selBlogPost != null) {
				String url = selBlogPost.getLink();
				if ((url != null) && (url.length() > 0))
					BrowserLaunch.openURL(url);
			}
		}
	}

	protected class ShowBlogPropertiesAction extends AbstractAction {

		public ShowBlogPropertiesAction() {
			super();
			putValue(Action.NAME,
					UIUtils.getStringsBundle().getString("show_blog_props"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("show_blog_props_description"));
		}

		public void actionPerformed(ActionEvent ae) {
			showBlogProperties();
		}
	}

	protected class AddBlogAction extends AbstractActionX {

		public AddBlogAction() {
			super();
			putValue(Action.NAME, UIUtils.getStringsBundle().getString("add_blog"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("add_blog_description"));
			putValue(Action.SMALL_ICON, UIUtils.getIcon("add_small"));
			putValue(AbstractActionX.SMALL_ICON_HOT, UIUtils.getIcon("addhot_small"));
			putValue(AbstractActionX.LARGE_ICON, UIUtils.getIcon("add_large"));
			putValue(AbstractActionX.LARGE_ICON_HOT, UIUtils.getIcon("addhot_large"));
		}

		public void actionPerformed(ActionEvent ae) {
			showAddBlogWizard();
		}
	}

	protected class DeleteBlogAction extends AbstractAction {

		public DeleteBlogAction() {
			super();
			putValue(Action.NAME,
					UIUtils.getStringsBundle().getString("delete_blog"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("delete_blog_description"));
			putValue(Action.SMALL_ICON, UIUtils.getIcon("deletehot_small"));
		}

		/**
		 * Routes to deleteBlog, which returns without a prompt when no blog is selected.
		 */
		public void actionPerformed(ActionEvent ae) {
			deleteBlog();
		}
	}

	protected class SyncBlogPostsAction extends AbstractActionX {

		public SyncBlogPostsAction() {
			super();
			putValue(Action.NAME,
					UIUtils.getStringsBundle().getString("sync_posts"));
			putValue(Action.SHORT_DESCRIPTION,
					UIUtils.getStringsBundle().getString("sync_posts_description"));
			putValue(Action.SMALL_ICON, UIUtils.getIcon("sync_small"));
			putValue(AbstractActionX.SMALL_ICON_HOT, UIUtils.getIcon("synchot_small"));
			putValue(AbstractActionX.LARGE_ICON, UIUtils.getIcon("sync_large"));
			putValue(AbstractActionX.LARGE_ICON_HOT, UIUtils.getIcon("synchot_large"));
		}

		/**
		 * Synchronizes the selected blog, using the INITIAL_SYNCHRONIZATION_SIZE preference as the
		 * count and replaceLocal set to true; without a selected blog nothing happens.
		 */
		public void actionPerformed(ActionEvent ae) {
			Blog blog = getSelectedBlog();
			Integer initialSyncSize = BriteriaApp.preferences.getInteger(Preferences.INITIAL_SYNCHRONIZATION_SIZE);
			if (blog != null)
				synchronizeBlogPosts(blog, initialSyncSize.intValue(), true);
		}
	}


	/**
	 * These getters return the same Action instances that the toolbar and context menus use, so
	 * any component that attaches them shares their enabled state.
	 */
	public Action getSyncBlogPostsAction() {
		return syncBlogPostsAction;
	}

	public Action getAddBlogAction() {
		return addBlogAction;
	}

	public Action getDeleteBlogAction() {
		return deleteBlogAction;
	}

	public Action getShowBlogPropertiesAction() {
		return showBlogPropertiesAction;
	}

	public Action getNewPostAction() {
		return newPostAction;
	}

	public Action getEditPostAction() {
		return editPostAction;
	}

	public Action getDeletePostAction() {
		return deletePostAction;
	}

}
