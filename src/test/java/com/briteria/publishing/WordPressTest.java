/*
 * Drives the running application's Swing windows and its publishing classes against the WordPress
 * install at HOME. Each result is checked both in the application's database and by calling the
 * server's XML-RPC endpoint directly. Class setup starts from a temporary home, turns pinging off,
 * saves one blog whose endpoint nothing answers, then launches the application and keeps its Blog
 * Manager in manager. The WordPress blog is added once, through the Add Blog wizard, by blog(),
 * which tests call first so they can share it in any order. Window lookups, clicks and waits use
 * the TestSupport helpers, and Swing state is read or changed through onEdt.
 */
package com.briteria.publishing;

import static com.briteria.TestSupport.*;
import static org.junit.Assert.*;

import com.briteria.BriteriaApp;
import com.briteria.TestSupport;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.Category;
import com.briteria.data.Preferences;
import com.briteria.data.dao.BlogDAO;
import com.briteria.data.dao.BlogPostDAO;
import com.briteria.persistence.HibernateUtil;
import com.briteria.ui.AddBlogWizard;
import com.briteria.ui.BlogManager;
import com.briteria.ui.BlogPostTableModel;
import com.briteria.ui.BlogPropertiesDialog;
import com.briteria.ui.CheckboxList;
import com.briteria.ui.InsertImageDialog;
import com.briteria.ui.PostEditor;
import com.realobjects.eop.bean.EditorBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.xmlrpc.XmlRpcClient;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The publishing jobs against the local WordPress that scripts/wordpress.sh installs
 * (jobs 2, 3, 6, 8, 10, 12, 15; platforms 0, 1 and 3).
 */
public class WordPressTest {

	static final String HOME = "http://localhost/wordpress/";
	static final String ENDPOINT = HOME + "xmlrpc.php";
	static final String USER = "admin", PASSWORD = "briteria-pass";

	/** Told apart from the posts of earlier runs on the same server */
	static final String RUN = " " + Long.toString(System.currentTimeMillis(), 36);

	/**
	 * Set once in start and used by every test that goes through the Blog Manager.
	 */
	static BlogManager manager;
	/**
	 * The cached result of blog(); null until the first test asks for it.
	 */
	static Blog blog;

	@BeforeClass
	public static void start() throws Exception {
		temporaryHome();
		// Written before main, so the launched application reads pinging as off.
		new Preferences().setPreference(Preferences.PING_ENABLED, Boolean.FALSE);
		// Saved before main, so the application starts with this blog.
		// publishingWhereNothingListensShowsTheError takes it as BriteriaApp.blogs.get(0), and
		// nothing is expected to answer on port 9.
		saveBlog("Nobody listens", BlogPlatforms.WORDPRESS, "http://127.0.0.1:9/xmlrpc.php");
		BriteriaApp.main(new String[0]);
		manager = BriteriaApp.wm.getBlogManager();
	}

	/** Calls the blog server directly, as another client would */
	static Object server(String method, Object... params) throws Exception {
		// A new XmlRpcClient per call; the varargs become the Vector of parameters that execute
		// takes.
		return new XmlRpcClient(ENDPOINT).execute(method, new Vector(java.util.Arrays.asList(params)));
	}

	static String serverPost(String title, String category) throws Exception {
		Hashtable post = new Hashtable();
		post.put("title", title);
		post.put("description", "<p>made on the server</p>");
		post.put("categories", new Vector(java.util.Arrays.asList(category)));
		// Publishes at once (the final TRUE) on blog 1 with one category named by text, and
		// returns the id the server gave the post.
		return (String) server("metaWeblog.newPost", "1", USER, PASSWORD, post, Boolean.TRUE);
	}

	static AddBlogWizard wizardAtLogin() throws Exception {
		AddBlogWizard wizard = TestSupport.wizardAtLogin(HOME, BlogPlatforms.WORDPRESS, null);
		// Before the login step is used, the wizard must have derived the endpoint from HOME by
		// appending xmlrpc.php.
		assertEquals(ENDPOINT, onEdt(() -> ((JTextField) field(wizard, "endpointField")).getText()));
		return wizard;
	}

	/** The WordPress blog, added through the Add Blog wizard the first time */
	static synchronized Blog blog() throws Exception {
		// Being synchronized on the class makes the wizard run only once, even if two callers
		// overlap.
		if (blog == null) blog = addBlog(wizardAtLogin(), USER, PASSWORD);
		return blog;
	}

	static List savedPosts(Blog blog) throws Exception {
		// Locked on blog, like the other database reads here, so the reattach, the query and
		// commitAndClose are not interleaved with other code that locks the same blog.
		synchronized (blog) {
			new BlogDAO().reattachBlog(blog);
			List posts = new BlogPostDAO().getBlogPosts(blog, 0, 1000);
			HibernateUtil.commitAndClose();
			return posts;
		}
	}

	/**
	 * Returns the first saved post whose title equals the given one, or null; titles that end in
	 * RUN are unique to this run.
	 */
	static BlogPost savedPost(Blog blog, String title) throws Exception {
		for (Object post : savedPosts(blog)) {
			if (((BlogPost) post).getTitle().equals(title)) return (BlogPost) post;
		}
		return null;
	}

	static void selectBlog(Blog blog) throws Exception {
		// Selects on the event thread; the true argument scrolls the list to the blog.
		onEdt(() -> { ((JList) field(manager, "blogList")).setSelectedValue(blog, true); return null; });
	}

	@Test
	public void addBlogWizardSavesTheBlogWithUserInfoCategoriesAndPosts() throws Exception {
		Blog blog = blog();
		assertTrue(BriteriaApp.blogs.contains(blog));
		assertEquals("Briteria Test Blog", blog.getName());
		assertEquals("1", blog.getBlogId());
		assertEquals(BlogPlatforms.WORDPRESS, blog.getPlatform());
		assertEquals("1", blog.getUserInfo().id);
		assertTrue(blog.getCategories().toString(), blog.getCategories().toString().contains("News"));
		assertFalse("the blog's posts are synchronized", savedPosts(blog).isEmpty());
	}

	@Test
	public void aWrongPasswordIsRefusedInTheWizard() throws Exception {
		// blog() runs first, so the shared blog already exists when a second wizard is opened
		// here.
		blog();
		AddBlogWizard wizard = wizardAtLogin();
		onEdt(() -> {
			((JTextField) field(wizard, "usernameField")).setText(USER);
			((JPasswordField) field(wizard, "passwordField")).setText("wrong");
			return null;
		});
		click(wizard, "Next");
		JLabel status = (JLabel) field(wizard, "step3StatusLabel");
		// A refused login shows the error in the step 3 status label and leaves the wizard on that
		// step.
		waitFor("the error", () -> status.getText().startsWith("Unable to get your blogs:"));
		assertEquals("3", onEdt(() -> field(wizard, "currentStep")));
		onEdt(() -> { wizard.dispose(); return null; });
	}

	@Test
	public void syncBringsAServerPostWithItsCategories() throws Exception {
		Blog blog = blog();
		// The post is made on the server behind the application's back, so only Sync posts can
		// bring it into the database.
		serverPost("Written elsewhere" + RUN, "News");
		selectBlog(blog);
		click(manager, "Sync posts");
		waitFor("the synchronized post", () -> savedPost(blog, "Written elsewhere" + RUN) != null);
		BlogPost post = savedPost(blog, "Written elsewhere" + RUN);
		// The category sent by name comes back as the saved post's only category.
		assertEquals("[News]", post.getCategories().toString());
		assertTrue(post.isPosted());
	}

	static PostEditor editorFor(Blog blog) throws Exception {
		// newEditor returns the editor window that the action opens; the assertion checks that it
		// preselects the given blog.
		PostEditor editor = newEditor(() -> { BriteriaApp.wm.openPostEditor(blog); return null; });
		assertSame(blog, editor.getSelectedBlog());
		return editor;
	}

	static void publish(PostEditor editor, String button) throws Exception {
		click(editor, button);
		// For Update post, isPosted is already true, so the first wait can pass before the work
		// begins. The 500 ms pause lets the glass pane appear, and the second wait then waits for
		// it to hide again.
		waitFor("publishing to end", () -> !((java.awt.Component) field(editor, "glassPane")).isVisible() && editor.getPost().isPosted());
		Thread.sleep(500);
		waitFor("publishing to end", () -> !((java.awt.Component) field(editor, "glassPane")).isVisible());
	}

	@Test
	public void publishesANewPostWithACategoryThenUpdatesIt() throws Exception {
		Blog blog = blog();
		selectBlog(blog);
		PostEditor editor = editorFor(blog);
		// The News checkbox is found by name, because its index depends on the categories the
		// server has.
		onEdt(() -> {
			((JTextField) field(editor, "titleField")).setText("Published from Briteria");
			CheckboxList categories = (CheckboxList) field(editor, "categoriesList");
			for (int i = 0; i < categories.getModel().getSize(); i++) {
				if (((Category) categories.getModel().getElementAt(i)).getName().equals("News")) categories.addSelectionInterval(i, i);
			}
			return null;
		});
		publish(editor, "Publish post");
		String postId = editor.getPost().getPostId();
		assertNotNull(postId);
		// Checked on the server itself, not through the application.
		Hashtable onServer = (Hashtable) server("metaWeblog.getPost", postId, USER, PASSWORD);
		assertEquals("Published from Briteria", onServer.get("title"));
		assertEquals("[News]", ((Vector) onServer.get("categories")).toString());
		assertTrue(editor.getPost().getLink().startsWith(HOME));
		synchronized (blog) {
			new BlogDAO().reattachBlog(blog);
			// The link saved in the database must match the one the editor got back from
			// publishing.
			assertEquals(editor.getPost().getLink(), new BlogPostDAO().getBlogPostById(blog, postId).getLink());
			HibernateUtil.commitAndClose();
		}
		waitFor("the published post in the manager", () -> managerCopy(postId) != null);

		// The number of recent posts (up to 100) must be the same before and after the update,
		// which shows the update edited the post in place instead of adding one.
		int count = ((Vector) server("metaWeblog.getRecentPosts", "1", USER, PASSWORD, 100)).size();
		onEdt(() -> { ((JTextField) field(editor, "titleField")).setText("Published and edited"); return null; });
		publish(editor, "Update post");
		// The server is polled because the update can finish after the click has returned.
		waitFor("the update on the server", () -> "Published and edited".equals(((Hashtable) server("metaWeblog.getPost", postId, USER, PASSWORD)).get("title")));
		assertEquals(count, ((Vector) server("metaWeblog.getRecentPosts", "1", USER, PASSWORD, 100)).size());
		waitFor("the update in the manager", () -> "Published and edited".equals(managerCopy(postId).getTitle()));
		onEdt(() -> editor.closeEditor());
	}

	/** The Blog Manager's copy of the post with that id, among the posts it lists */
	static BlogPost managerCopy(String postId) throws Exception {
		// Reads rows through the table model and returns null while the post is not listed yet,
		// which the waits above rely on.
		JTable table = (JTable) field(manager, "postList");
		for (int i = 0; i < table.getRowCount(); i++) {
			BlogPost post = ((BlogPostTableModel) table.getModel()).getValueAt(i);
			if (postId.equals(post.getPostId())) return post;
		}
		return null;
	}

	@Test
	public void deletingAPostRemovesItFromTheServer() throws Exception {
		Blog blog = blog();
		// The server's post id is kept, so the post's status can be checked after the delete.
		String postId = serverPost("To be deleted" + RUN, "News");
		selectBlog(blog);
		click(manager, "Sync posts");
		waitFor("the post", () -> savedPost(blog, "To be deleted" + RUN) != null);
		JTable table = (JTable) field(manager, "postList");
		// Finds the title in column 1 and selects that row inside the same check, so Delete post
		// acts on it as soon as it is listed.
		waitFor("the post in the table", () -> {
			for (int i = 0; i < table.getRowCount(); i++) {
				if (table.getValueAt(i, 1).toString().equals("To be deleted" + RUN)) {
					table.changeSelection(i, 1, false, false);
					return true;
				}
			}
			return false;
		});
		click(manager, "Delete post");
		JDialog confirm = window(JDialog.class, "Delete post confirm");
		click(confirm, "Yes");
		// Removal from the database is polled because the delete can finish after the confirmation
		// click returns.
		waitFor("the saved copy to go", () -> savedPost(blog, "To be deleted" + RUN) == null);
		// WordPress keeps a deleted post in its trash
		assertEquals("trash", ((Hashtable) server("metaWeblog.getPost", postId, USER, PASSWORD)).get("post_status"));
	}

	@Test
	public void blogPropertiesWithAWrongNameAreRefused() throws Exception {
		Blog blog = blog();
		selectBlog(blog);
		click(manager, "Blog Properties...");
		BlogPropertiesDialog dialog = window(BlogPropertiesDialog.class, null);
		// A blog name that is not on the server must be refused when OK is pressed.
		onEdt(() -> { ((JTextField) field(dialog, "nameField")).setText("No such blog"); return null; });
		click(dialog, "OK");
		JLabel status = (JLabel) field(dialog, "statusLabel");
		waitFor("the refusal", () -> status.getText().equals("No blog of that name was found on the server."));
		// After the refusal the dialog stays open, and the name is unchanged both on the Blog
		// object and in the row read through a fresh session.
		assertTrue(dialog.isShowing());
		assertEquals("Briteria Test Blog", blog.getName());
		synchronized (blog) {
			assertEquals("Briteria Test Blog", ((Blog) HibernateUtil.getSession().get(Blog.class, blog.getId())).getName());
			HibernateUtil.commitAndClose();
		}
		// WINDOW_CLOSING is sent as the title-bar close button would send it, and it must hide the
		// dialog.
		onEdt(() -> { dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING)); return null; });
		assertFalse("closed by its close button", dialog.isShowing());
	}

	@Test
	public void uploadAndInsertGivesAnImageOnTheBlog() throws Exception {
		Blog blog = blog();
		File image = Files.createTempFile("upload", ".png").toFile();
		// The bundled image is copied to a temporary .png file so the dialog can load it by file
		// URI.
		Files.copy(WordPressTest.class.getResourceAsStream("/images/briteria.png"), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		PostEditor editor = editorFor(blog);
		click(editor, "Insert image");
		InsertImageDialog dialog = window(InsertImageDialog.class, null);
		JTextField location = (JTextField) field(dialog, "locationField");
		// postActionEvent fires the field's action as Enter would, which loads the preview the
		// next wait looks for.
		onEdt(() -> { location.setText(image.toURI().toString()); location.postActionEvent(); return null; });
		waitFor("the preview", () -> field(field(dialog, "imagePreview"), "imgFile") != null);
		click(dialog, "Upload and insert");
		EditorBean bean = (EditorBean) field(editor, "editor");
		// The upload counts as done when the editor's HTML holds an img whose src lies under the
		// blog's wp-content/uploads folder and ends in .png.
		waitFor("the uploaded image", () -> bean.getHTMLData().matches("(?s).*<img[^>]* src=\"" + HOME + "wp-content/uploads/[^\"]*\\.png\".*"));
		onEdt(() -> { editor.dispose(); return null; });
	}

	/** A blog on the WordPress server, through the platform's API, not saved */
	static Blog unsavedBlog(int platform) {
		Blog blog = new Blog();
		blog.setPlatform(platform);
		blog.setApiUrl(ENDPOINT);
		blog.setBlogId("1");
		blog.setUsername(USER);
		blog.setPassword(PASSWORD);
		return blog;
	}

	@Test
	public void bloggerAndMetaweblogPlatformsPublishWhereSmartBlogApiRoutesThem() throws Exception {
		// Both platforms point at the same WordPress endpoint. Each post is read back through the
		// application, then edited and deleted, with every step confirmed through the server's own
		// metaWeblog answers.
		for (int platform : new int[] {BlogPlatforms.BLOGGER, BlogPlatforms.METAWEBLOG}) {
			Blog blog = unsavedBlog(platform);
			BlogPost post = new BlogPost();
			post.setBlog(blog);
			post.setTitle("Platform " + platform);
			post.setContent("<p>through platform " + platform + "</p>");
			post.postAsNew();
			BlogPost copy = post.getCopyFromServer();
			assertEquals("Platform " + platform, copy.getTitle());
			assertTrue(copy.getContent(), copy.getContent().contains("through platform " + platform));
			post.setTitle("Platform " + platform + ", edited");
			post.postAsEdit();
			assertEquals("Platform " + platform + ", edited", ((Hashtable) server("metaWeblog.getPost", post.getPostId(), USER, PASSWORD)).get("title"));
			post.delete();
			assertEquals("trash", ((Hashtable) server("metaWeblog.getPost", post.getPostId(), USER, PASSWORD)).get("post_status"));
		}
	}

	@Test
	public void metaweblogBlogsGetTheirCategoriesAndPublishThem() throws Exception {
		Blog blog = unsavedBlog(BlogPlatforms.METAWEBLOG);
		// Fetches the server's categories into this unsaved blog, so News can be chosen from them.
		blog.refreshCategories();
		Category news = null;
		for (Object category : blog.getCategories()) {
			if (((Category) category).getName().equals("News")) news = (Category) category;
		}
		assertNotNull(blog.getCategories().toString(), news);
		BlogPost post = new BlogPost();
		post.setBlog(blog);
		post.setTitle("In the news" + RUN);
		post.setContent("<p>categorized</p>");
		// The post carries the News object taken from the server's list rather than a name typed
		// here.
		post.setCategories(new java.util.HashSet(java.util.Arrays.asList(news)));
		post.postAsNew();
		assertEquals("[News]", ((Hashtable) server("metaWeblog.getPost", post.getPostId(), USER, PASSWORD)).get("categories").toString());
	}

	@Test
	public void publishingWhereNothingListensShowsTheError() throws Exception {
		// The first application blog is the one saved in start, whose endpoint is on port 9.
		Blog dead = (Blog) BriteriaApp.blogs.get(0);
		PostEditor editor = editorFor(dead);
		onEdt(() -> { ((JTextField) field(editor, "titleField")).setText("Nowhere"); return null; });
		click(editor, "Publish post");
		JDialog error = window(JDialog.class, "Publish error");
		// The option pane is the dialog's first content component, and its message starts with the
		// wrapped connection error.
		JOptionPane pane = (JOptionPane) error.getContentPane().getComponent(0);
		assertTrue(pane.getMessage().toString(), pane.getMessage().toString().startsWith("The post could not be published: Error when posting: Connection refused"));
		click(error, "OK");
		BlogPost saved = savedPost(dead, "Nowhere");
		// A failed publish still saves the post locally, with status 0, and leaves it marked as
		// not posted.
		assertEquals("kept as a draft", 0, saved.getStatus());
		assertFalse(saved.isPosted());
		onEdt(() -> { editor.dispose(); return null; });
	}
}
