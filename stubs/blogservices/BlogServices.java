/*
 * Stand-in for blog services that no registry serves, written from what Briteria's clients send
 * and read: a LiveJournal XML-RPC server (LiveJournalAPI), an Atom Publishing Protocol blog
 * (AtomApi, and BlogUtil's discovery by an Atom service link) and a weblogUpdates ping server
 * (Ping). Posts are kept in memory. Its port and its one user are settings:
 *   mvn -q compile exec:java -Dexec.mainClass=blogservices.BlogServices \
 *       -Dblogservices.port=8095 -Dblogservices.user=writer -Dblogservices.password=writer-pass
 * LiveJournal: page http://127.0.0.1:PORT/livejournal/, endpoint http://127.0.0.1:PORT/interface/xmlrpc
 * Atom: blog page http://127.0.0.1:PORT/atom/blog/, service document http://127.0.0.1:PORT/atom
 * Pings: http://127.0.0.1:PORT/ping
 */
package blogservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BlogServices {

	/** A post of either blog */
	static class Post {
		int id;
		String title = "", content = "", author;
		Date published = new Date(), updated = new Date();
		List<String> categories = new ArrayList<String>();
	}

	private final HttpServer server;
	private final String base, user, password;
	private final Map<Integer, Post> journal = Collections.synchronizedMap(new TreeMap<Integer, Post>());
	private final Map<Integer, Post> atomPosts = Collections.synchronizedMap(new TreeMap<Integer, Post>());
	private final Map<Integer, byte[]> media = Collections.synchronizedMap(new TreeMap<Integer, byte[]>());
	private final Map<Integer, String> mediaTypes = Collections.synchronizedMap(new TreeMap<Integer, String>());
	private final Set<String> challenges = Collections.synchronizedSet(new HashSet<String>());
	private final List<Vector> pings = Collections.synchronizedList(new ArrayList<Vector>());
	private int nextId = 1;

	public static void main(String[] args) throws Exception {
		BlogServices services = start(Integer.getInteger("blogservices.port", 8095).intValue(),
				System.getProperty("blogservices.user", "writer"), System.getProperty("blogservices.password", "writer-pass"));
		System.out.println("Blog services at " + services.getBase());
	}

	/** Starts the services on 127.0.0.1 (port 0: any free port) */
	public static BlogServices start(int port, String user, String password) throws IOException {
		return new BlogServices(port, user, password);
	}

	private BlogServices(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		XmlRpcServer xmlrpc = new XmlRpcServer();
		xmlrpc.addHandler("$default", new XmlRpcHandler() {
			public Object execute(String method, Vector params) throws Exception {
				return call(method, params);
			}
		});
		server.createContext("/interface/xmlrpc", exchange -> reply(exchange, 200, "text/xml", xmlrpc.execute(exchange.getRequestBody())));
		server.createContext("/ping", exchange -> reply(exchange, 200, "text/xml", xmlrpc.execute(exchange.getRequestBody())));
		server.createContext("/livejournal/", exchange -> reply(exchange, exchange.getRequestURI().getPath().equals("/livejournal/") ? 200 : 404,
				"text/html", page(user + "'s journal", "")));
		server.createContext("/atom", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					atom(exchange);
				} catch (Exception e) {
					reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.start();
	}

	public String getBase() {
		return base;
	}

	/** The parameters of each weblogUpdates.ping received */
	public List<Vector> pings() {
		return pings;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized int newId() {
		return nextId++;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static byte[] page(String title, String head) {
		return ("<html><head><title>" + escape(title) + "</title>" + head + "</head><body><h1>" + escape(title)
				+ "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	// ---- XML-RPC: LiveJournal and weblogUpdates

	private Object call(String method, Vector params) throws Exception {
		if (method.equals("weblogUpdates.ping")) {
			pings.add(params);
			Hashtable answer = new Hashtable();
			answer.put("flerror", Boolean.FALSE);
			answer.put("message", "Thanks for the ping.");
			return answer;
		}
		if (method.equals("LJ.XMLRPC.getchallenge")) {
			String challenge = md5(Math.random() + "" + System.nanoTime());
			challenges.add(challenge);
			Hashtable answer = new Hashtable();
			answer.put("auth_scheme", "c0");
			answer.put("challenge", challenge);
			answer.put("server_time", new Integer((int) (System.currentTimeMillis() / 1000)));
			answer.put("expire_time", new Integer((int) (System.currentTimeMillis() / 1000) + 60));
			return answer;
		}
		Hashtable request = (Hashtable) params.get(0);
		String challenge = (String) request.get("auth_challenge");
		// Only challenge-response login is accepted here, where the response is the MD5 hex of the
		// challenge followed by the MD5 hex of the password, unlike LiveJournal, which also
		// accepts a clear or hashed password. A challenge is dropped on first use whether or not
		// the check passes. The expire_time sent with it is never checked, so an unused challenge
		// stays valid until the server stops, unlike LiveJournal, which refuses a challenge once
		// it has expired.
		if (!user.equals(request.get("username")) || !challenges.remove(challenge)
				|| !md5(challenge + md5(password)).equals(request.get("auth_response"))) {
			throw new XmlRpcException(101, "Invalid password");
		}
		Hashtable answer = new Hashtable();
		if (method.equals("LJ.XMLRPC.login")) {
			answer.put("userid", new Integer(1));
			answer.put("fullname", user);
		} else if (method.equals("LJ.XMLRPC.postevent")) {
			Post post = new Post();
			post.id = newId();
			read(request, post);
			journal.put(post.id, post);
			answer.put("itemid", new Integer(post.id));
			// The answer carries only itemid and url. LiveJournal's answer for a new entry also
			// has anum.
			answer.put("url", base + "/livejournal/" + post.id + ".html");
		} else if (method.equals("LJ.XMLRPC.editevent")) {
			Integer itemid = (Integer) request.get("itemid");
			Post post = journal.get(itemid);
			if (post == null) throw new XmlRpcException(203, "No such item");
			if (request.get("event") == null || "".equals(request.get("event"))) journal.remove(itemid);
			else read(request, post);
			answer.put("itemid", itemid);
		} else if (method.equals("LJ.XMLRPC.getevents")) {
			Vector events = new Vector();
			List<Post> posts = new ArrayList<Post>(journal.values());
			Collections.reverse(posts);
			for (Post post : posts) {
				// Any selecttype other than "one" is taken as a request for the newest howmany
				// entries, unlike LiveJournal, which can also select entries by day or by sync
				// time.
				if ("one".equals(request.get("selecttype")) ? post.id == ((Integer) request.get("itemid")).intValue()
						: events.size() < ((Integer) request.get("howmany")).intValue()) {
					Hashtable event = new Hashtable();
					event.put("itemid", new Integer(post.id));
					event.put("subject", post.title);
					event.put("event", post.content);
					event.put("eventtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(post.published));
					event.put("url", base + "/livejournal/" + post.id + ".html");
					event.put("poster", user);
					events.add(event);
				}
			}
			answer.put("events", events);
		} else {
			throw new XmlRpcException(0, "Unknown method " + method);
		}
		return answer;
	}

	private static void read(Hashtable request, Post post) throws Exception {
		post.title = (String) request.get("subject");
		post.content = (String) request.get("event");
		post.published = new SimpleDateFormat("yyyy-M-d H:m").parse(request.get("year") + "-" + request.get("mon") + "-"
				+ request.get("day") + " " + request.get("hour") + ":" + request.get("min"));
	}

	// ---- Atom Publishing Protocol

	private void atom(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/atom/blog/")) {
			reply(exchange, 200, "text/html", page("Atom blog",
					"<link rel=\"service\" type=\"application/atomsvc+xml\" href=\"" + base + "/atom\">"));
			return;
		}
		if (path.startsWith("/atom/posts/")) {
			Post post = atomPosts.get(Integer.valueOf(path.substring("/atom/posts/".length())));
			if (post == null) reply(exchange, 404, "text/html", page("Not found", ""));
			else reply(exchange, 200, "text/html", page(post.title, ""));
			return;
		}
		if (path.startsWith("/atom/media/") && method.equals("GET")) {
			Integer id = Integer.valueOf(path.split("/")[3]);
			if (media.containsKey(id)) reply(exchange, 200, mediaTypes.get(id), media.get(id));
			else reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(auth)) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"atom\"");
			reply(exchange, 401, "text/plain", new byte[0]);
			return;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		if (path.equals("/atom") || path.equals("/atom/")) {
			reply(exchange, 200, "application/atomsvc+xml", (xml + "<app:service xmlns:app=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\">"
					+ "<app:workspace><atom:title>Atom blog</atom:title>"
					+ "<app:collection href=\"" + base + "/atom/entries\"><atom:title>Entries</atom:title>"
					+ "<app:categories href=\"" + base + "/atom/categories\"></app:categories></app:collection>"
					+ "<app:collection href=\"" + base + "/atom/media\"><atom:title>Media</atom:title><app:accept>image/*</app:accept></app:collection>"
					+ "</app:workspace></app:service>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/atom/categories")) {
			reply(exchange, 200, "application/atomcat+xml", (xml + "<app:categories xmlns:app=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\" fixed=\"yes\" scheme=\""
					+ base + "/atom/categories\"><atom:category term=\"News\"/><atom:category term=\"Notes\"/></app:categories>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/atom/entries") && method.equals("GET")) {
			StringBuffer feed = new StringBuffer(xml + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>" + base + "/atom/entries</id><title>Atom blog</title><updated>"
					+ date(new Date()) + "</updated><author><name>" + escape(user) + "</name></author><link rel=\"self\" href=\"" + base + "/atom/entries\"/>");
			List<Post> posts = new ArrayList<Post>(atomPosts.values());
			Collections.reverse(posts);
			for (Post post : posts) feed.append(entry(post));
			reply(exchange, 200, "application/atom+xml", feed.append("</feed>").toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/atom/entries") && method.equals("POST")) {
			Post post = new Post();
			post.id = newId();
			read(exchange, post);
			atomPosts.put(post.id, post);
			exchange.getResponseHeaders().set("Location", base + "/atom/entries/" + post.id);
			reply(exchange, 201, "application/atom+xml", (xml + entry(post)).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/atom/entries/")) {
			Integer id = Integer.valueOf(path.substring("/atom/entries/".length()));
			Post post = atomPosts.get(id);
			if (post == null) {
				reply(exchange, 404, "text/plain", new byte[0]);
			} else if (method.equals("GET")) {
				reply(exchange, 200, "application/atom+xml", (xml + entry(post)).getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("PUT")) {
				read(exchange, post);
				post.updated = new Date();
				reply(exchange, 200, "application/atom+xml", (xml + entry(post)).getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("DELETE")) {
				atomPosts.remove(id);
				reply(exchange, 200, "text/plain", new byte[0]);
			}
		} else if (path.equals("/atom/media") && method.equals("POST")) {
			// An upload is kept only as its bytes and its Content-Type. No Media Link Entry is
			// stored and no Location header is sent. The media URL answers only GET, so an
			// authorized PUT or DELETE to it ends in 404. An Atom Publishing Protocol server
			// instead creates an editable entry for each upload and sends that entry's address in
			// Location.
			int id = newId();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String name = exchange.getRequestHeaders().getFirst("Slug");
			media.put(id, exchange.getRequestBody().readAllBytes());
			mediaTypes.put(id, type);
			String url = base + "/atom/media/" + id + "/" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
			reply(exchange, 201, "application/atom+xml", (xml + "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>" + url + "</id><title>" + escape(String.valueOf(name))
					+ "</title><updated>" + date(new Date()) + "</updated><content type=\"" + type + "\" src=\"" + url + "\"/>"
					+ "<link rel=\"edit-media\" href=\"" + url + "\"/></entry>").getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** An entry as the clients read it: its permalink as id, its edit link as its address */
	private String entry(Post post) {
		StringBuffer entry = new StringBuffer("<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>" + base + "/atom/posts/" + post.id + "</id>"
				+ "<title type=\"text\">" + escape(post.title) + "</title><published>" + date(post.published) + "</published><updated>"
				+ date(post.updated) + "</updated><author><name>" + escape(post.author == null ? user : post.author) + "</name></author>");
		for (String term : post.categories) entry.append("<category term=\"" + escape(term) + "\"/>");
		return entry.append("<content type=\"html\">" + escape(post.content) + "</content><link rel=\"edit\" href=\"" + base + "/atom/entries/" + post.id
				+ "\"/><link rel=\"alternate\" type=\"text/html\" href=\"" + base + "/atom/posts/" + post.id + "\"/></entry>").toString();
	}

	/** The Atom entry sent in the request */
	public static Element sentEntry(HttpExchange exchange) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
	}

	/** Reads a sent entry into the post */
	private static void read(HttpExchange exchange, Post post) throws Exception {
		Element entry = sentEntry(exchange);
		post.title = text(entry, "title");
		post.content = text(entry, "content");
		String author = text(entry, "name");
		if (author.length() > 0) post.author = author;
		post.categories.clear();
		NodeList categories = entry.getElementsByTagNameNS("*", "category");
		for (int i = 0; i < categories.getLength(); i++) {
			String term = ((Element) categories.item(i)).getAttribute("term");
			if (!post.categories.contains(term)) post.categories.add(term);
		}
	}

	public static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}
}
