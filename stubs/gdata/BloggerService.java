/*
 * Stand-in for Google's sign-in (ClientLogin at https://www.google.com/accounts/ClientLogin) and
 * the Blogger GData feeds (https://www.blogger.com/feeds/...), which no machine here reaches,
 * written from what the gdata core 1.47.1 client of BloggerGData sends and parses. Sign-in is a
 * plain stand-in: one configured user gets a token, a wrong password is refused. Posts are kept
 * in memory. It listens on 127.0.0.1:443 with the certificate that scripts/gdata-certs.sh makes;
 * the program reaches it through stubs/hosts (-Djdk.net.hosts.file) and that trust store:
 *   sudo mvn -q compile exec:java -Dexec.mainClass=gdata.BloggerService \
 *       -Dgdata.user=writer@example.org -Dgdata.password=writer-pass
 */
package gdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

import static blogservices.BlogServices.escape;
import static blogservices.BlogServices.sentEntry;
import static blogservices.BlogServices.text;

public class BloggerService {

	static final String BLOG_ID = "1001";
	static final String FEEDS = "https://www.blogger.com/feeds/";

	static class Post {
		int id;
		String title, content, author;
		Date published = new Date(), updated = new Date();
	}

	private final HttpsServer server;
	private final String user, password, token = UUID.randomUUID().toString();
	private final Map<Integer, Post> posts = Collections.synchronizedMap(new TreeMap<Integer, Post>());
	private int nextId = 1;

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("gdata.port", 443).intValue(), System.getProperty("gdata.keystore", "target/gdata/stub.p12"),
				System.getProperty("gdata.user", "writer@example.org"), System.getProperty("gdata.password", "writer-pass"));
		System.out.println("Blogger stand-in on https://www.blogger.com/ (127.0.0.1)");
	}

	public static BloggerService start(int port, String keystore, String user, String password) throws Exception {
		return new BloggerService(port, keystore, user, password);
	}

	private BloggerService(int port, String keystore, String user, String password) throws Exception {
		this.user = user;
		this.password = password;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				reply(exchange, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/accounts/ClientLogin")) {
			String email = null, passwd = null;
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].equals("Email")) email = URLDecoder.decode(kv[1], "UTF-8");
				if (kv[0].equals("Passwd")) passwd = URLDecoder.decode(kv[1], "UTF-8");
			}
			// Sign-in reads only the Email and Passwd fields, so the service, accountType and
			// source fields that ClientLogin also takes make no difference here, and the same
			// token is handed out as SID, LSID and Auth, where Google gave three distinct values.
			if (user.equals(email) && password.equals(passwd)) reply(exchange, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
			else reply(exchange, 403, "text/plain", "Error=BadAuthentication\n");
			return;
		}
		if (path.equals("/")) {
			reply(exchange, 200, "text/html", "<html><head><title>Blogger</title></head><body>Blogger</body></html>");
			return;
		}
		if (!("GoogleLogin auth=" + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, "text/plain", "Token invalid");
			return;
		}
		String atom = "application/atom+xml";
		String feedStart = "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom' xmlns:app='http://www.w3.org/2007/app'>";
		String author = "<author><name>" + escape(user) + "</name><email>" + escape(user) + "</email></author>";
		if (path.equals("/feeds/default/blogs")) {
			// Always lists exactly one blog with the fixed id BLOG_ID, whatever the account,
			// unlike Blogger, which lists each blog the signed-in user owns.
			reply(exchange, 200, atom, feedStart + "<id>tag:blogger.com,1999:user-1.blogs</id><updated>" + date(new Date()) + "</updated>"
					+ "<title type='text'>Blogs</title>" + author
					+ "<entry><id>tag:blogger.com,1999:user-1.blog-" + BLOG_ID + "</id><updated>" + date(new Date()) + "</updated>"
					+ "<title type='text'>Stand-in Blogger blog</title>"
					+ "<link rel='alternate' type='text/html' href='https://www.blogger.com/blogs/" + BLOG_ID + "/'/>"
					+ "<link rel='http://schemas.google.com/g/2005#post' type='application/atom+xml' href='" + FEEDS + BLOG_ID + "/posts/full'/>"
					+ author + "</entry></feed>");
			return;
		}
		String postsPath = "/feeds/" + BLOG_ID + "/posts/full";
		if (path.equals(postsPath) && method.equals("GET")) {
			StringBuffer feed = new StringBuffer(feedStart + "<id>tag:blogger.com,1999:blog-" + BLOG_ID + "</id><updated>" + date(new Date())
					+ "</updated><title type='text'>Stand-in Blogger blog</title>" + author);
			List<Post> list = new ArrayList<Post>(posts.values());
			Collections.reverse(list);
			// pages as Blogger does: 25 entries unless max-results asks for others, from start-index
			int start = Integer.parseInt(query(exchange, "start-index", "1")), max = Integer.parseInt(query(exchange, "max-results", "25"));
			for (Post post : list.subList(Math.min(start - 1, list.size()), Math.min(start - 1 + max, list.size()))) feed.append(entry(post, false));
			if (start - 1 + max < list.size())
				feed.append("<link rel='next' type='application/atom+xml' href='" + FEEDS + BLOG_ID + "/posts/full?start-index=" + (start + max) + "&amp;max-results=" + max + "'/>");
			reply(exchange, 200, atom, feed.append("</feed>").toString());
		} else if (path.equals(postsPath) && method.equals("POST")) {
			Post post = new Post();
			synchronized (this) {
				post.id = nextId++;
			}
			read(exchange, post);
			posts.put(post.id, post);
			reply(exchange, 201, atom, entry(post, true));
		} else if (path.startsWith(postsPath + "/")) {
			Integer id = Integer.valueOf(path.substring(postsPath.length() + 1));
			Post post = posts.get(id);
			if (post == null) {
				reply(exchange, 404, "text/plain", "Not found");
			} else if (method.equals("GET")) {
				reply(exchange, 200, atom, entry(post, true));
			} else if (method.equals("PUT")) {
				read(exchange, post);
				post.updated = new Date();
				reply(exchange, 200, atom, entry(post, true));
			} else if (method.equals("DELETE")) {
				posts.remove(id);
				reply(exchange, 200, "text/plain", "");
			}
		} else {
			reply(exchange, 404, "text/plain", "Not found");
		}
	}

	private String entry(Post post, boolean document) {
		return (document ? "<?xml version='1.0' encoding='UTF-8'?><entry xmlns='http://www.w3.org/2005/Atom'>" : "<entry>")
				+ "<id>tag:blogger.com,1999:blog-" + BLOG_ID + ".post-" + post.id + "</id>"
				+ "<published>" + date(post.published) + "</published><updated>" + date(post.updated) + "</updated>"
				+ "<title type='text'>" + escape(post.title) + "</title><content type='html'>" + escape(post.content) + "</content>"
				+ "<link rel='alternate' type='text/html' href='https://www.blogger.com/blogs/" + BLOG_ID + "/posts/" + post.id + ".html'/>"
				+ "<link rel='edit' type='application/atom+xml' href='" + FEEDS + BLOG_ID + "/posts/full/" + post.id + "'/>"
				+ "<author><name>" + escape(post.author) + "</name></author></entry>";
	}

	private static String query(HttpExchange exchange, String name, String otherwise) {
		String query = exchange.getRequestURI().getQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
		}
		return otherwise;
	}

	/** Reads a sent entry into the post; text content is kept as text, its markup shown as such */
	private static void read(HttpExchange exchange, Post post) throws Exception {
		Element entry = sentEntry(exchange);
		// Only title, content and author name are kept; labels sent as Atom categories and the
		// app:draft flag that Blogger honours are dropped, so every stored post reads back as
		// published and unlabelled.
		post.title = text(entry, "title");
		post.content = text(entry, "content");
		Element content = (Element) entry.getElementsByTagNameNS("*", "content").item(0);
		if (content != null && !content.getAttribute("type").contains("html")) post.content = escape(post.content);
		post.author = text(entry, "name");
	}
}
