/*
 * Serves search results over HTTP on the loopback address from HTML files that are read once at
 * construction. Every request goes through handle, which chooses by path among plain result pages,
 * session pages that answer only for issued sids, the single best-matching document, and raw files
 * from the pages folder. search splits the still-encoded query into any words, all-words phrases
 * and excluded words, and ranks documents by their count of word hits. Issued sids are kept for
 * the lifetime of the server and are never removed.
 */
package enginestub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the search engines on the internet (the engines of
 * home/data/AnkaSearchEngine.xml): a small HTTP server on loopback that searches
 * the HTML documents in stubs/pages for the words of the query and answers with
 * result pages, and serves the documents with their image, script and stylesheet.
 *
 *   /search?q=..&start=S&num=N   results S..S+N-1 (1-based) as <li class="result">
 *   /ssearch                     session page: <input type="hidden" name="sid" value="..">
 *   /ssearch?q=..&sid=..&page=P&num=N  results of page P (1-based), only with an issued sid
 *   /lucky?q=..                  the best matching document itself
 *   /pages/<file>, /res/<file>   the documents and their resources
 *
 * Query words as the search tab builds them: +a+b any of the words, +"a+b" all
 * the words, +"a b" (space sent as %20) the exact phrase, -a-b without the words.
 *
 * Start: java -cp <classes> enginestub.SearchEngineStub [port] [pages folder]
 * (or -Denginestub.port=, -Denginestub.pages=); default port 80, folder stubs/pages.
 */
public class SearchEngineStub {
	private final File pagesDir;
	// each document as read at start, in name order, like a search engine's index: a
	// document removed later is still found, and its URL is dead
	private final Map<File, String> index = new LinkedHashMap<File, String>();
	private final Set<String> sessions = new HashSet<String>();
	private HttpServer server;

	public SearchEngineStub(File pagesDir) {
		this.pagesDir = pagesDir;
		File[] files = pagesDir.listFiles();
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File f : files)
				if (f.getName().endsWith(".html"))
					index.put(f, read(f));
		}
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
		} catch (IOException e) {
			return "";
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("enginestub.port", "80"));
		File pages = new File(args.length > 1 ? args[1] : System.getProperty("enginestub.pages", "stubs/pages"));
		SearchEngineStub stub = new SearchEngineStub(pages);
		stub.start(port);
		System.out.println("Search engine stand-in on http://localhost:" + stub.getPort() + "/ serving " + pages.getAbsolutePath());
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			// the documents are on localhost, whichever of its names the engine was asked by
			String host = "http://localhost" + (getPort() == 80 ? "" : ":" + getPort());
			if (path.equals("/search"))
				results(ex, host, params, intParam(params, "start", 1) - 1, intParam(params, "num", 10), null);
			else if (path.equals("/ssearch")) {
				String sid = params.get("sid");
				if (!params.containsKey("q"))
					send(ex, 200, "text/html", sessionPage());
				else if (sid == null || !sessions.contains(sid))
					send(ex, 200, "text/html", page("Session expired", "<p>Your session has expired. Start again at <a href=\"/ssearch\">the search page</a>.</p>"));
				else {
					int num = intParam(params, "num", 10);
					results(ex, host, params, (intParam(params, "page", 1) - 1) * num, num, sid);
				}
			} else if (path.equals("/lucky")) {
				List<File> found = search(rawParam(params, "q"));
				if (found.isEmpty())
					send(ex, 404, "text/html", page("Not found", "<p>No document matches.</p>"));
				else
					send(ex, 200, "text/html", Files.readAllBytes(found.get(0).toPath()));
			} else
				file(ex, path);
		} catch (RuntimeException e) {
			send(ex, 500, "text/html", page("Error", "<p>" + escape(e.toString()) + "</p>"));
		}
	}

	private void results(HttpExchange ex, String host, Map<String, String> params, int first, int num, String sid) throws IOException {
		String q = rawParam(params, "q");
		List<File> found = search(q);
		StringBuilder body = new StringBuilder();
		body.append("<p>Results ").append(first + 1).append(" - ").append(Math.min(first + num, found.size()))
				.append(" of ").append(found.size()).append(" for <b>").append(escape(decode(q))).append("</b></p>\n<ul>\n");
		for (int i = Math.max(first, 0); i < found.size() && i < first + num; i++) {
			String doc = index.get(found.get(i));
			body.append("<li class=\"result\"><a href=\"").append(host).append("/pages/").append(found.get(i).getName())
					.append("\">").append(escape(between(doc, "<title>", "</title>"))).append("</a><br>")
					.append(escape(text(between(doc, "<p>", "</p>")))).append("</li>\n");
		}
		body.append("</ul>\n");
		if (first + num < found.size()) {
			String next = sid == null ? "/search?q=" + q + "&start=" + (first + num + 1) + "&num=" + num
					: "/ssearch?q=" + q + "&sid=" + sid + "&page=" + ((first + num) / num + 1) + "&num=" + num;
			body.append("<p><a href=\"").append(next).append("\">Next</a></p>\n");
		}
		send(ex, 200, "text/html", page("Search results", body.toString()));
	}

	private synchronized String sessionPage() {
		String sid = Long.toHexString(System.nanoTime()) + sessions.size();
		sessions.add(sid);
		return page("Session search", "<form action=\"/ssearch\" method=\"get\">\n<input type=\"hidden\" name=\"sid\" value=\"" + sid
				+ "\">\n<input type=\"text\" name=\"q\">\n<input type=\"submit\" value=\"Search\">\n</form>");
	}

	private void file(HttpExchange ex, String path) throws IOException {
		File f = new File(pagesDir, path.startsWith("/pages/") ? path.substring(7) : path.substring(1));
		if (path.contains("..") || !f.isFile()) {
			send(ex, 404, "text/html", page("Not found", "<p>" + escape(path) + " not found</p>"));
			return;
		}
		String name = f.getName();
		String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css"
				: name.endsWith(".js") ? "application/x-javascript" : name.endsWith(".gif") ? "image/gif" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	/** Documents matching the raw (still %-encoded) query, best first. */
	List<File> search(String rawQuery) throws IOException {
		List<String> any = new ArrayList<String>(), all = new ArrayList<String>(), none = new ArrayList<String>();
		boolean quoted = false;
		for (String token : rawQuery.split("\\+")) {
			String t = decode(token).toLowerCase();
			boolean opens = !quoted && t.startsWith("\"");
			if (opens)
				t = t.substring(1);
			boolean closes = (quoted || opens) && t.endsWith("\"");
			if (closes)
				t = t.substring(0, t.length() - 1);
			if (quoted || opens)
				all.add(t.trim().replaceAll("\\s+", " "));
			else {
				String[] parts = t.split("-", -1);
				if (parts[0].trim().length() > 0)
					any.add(parts[0].trim());
				for (int i = 1; i < parts.length; i++)
					if (parts[i].trim().length() > 0)
						none.add(parts[i].trim());
			}
			quoted = (quoted || opens) && !closes;
		}
		all.remove("");
		final Map<File, Integer> score = new HashMap<File, Integer>();
		List<File> found = new ArrayList<File>();
		for (File f : index.keySet()) {
			String words = " " + text(index.get(f)).toLowerCase().replaceAll("[^a-z0-9]+", " ") + " ";
			int hits = 0;
			boolean ok = !(any.isEmpty() && all.isEmpty());
			for (String w : all)
				ok &= count(words, w) > 0;
			for (String w : none)
				ok &= count(words, w) == 0;
			for (String w : any)
				hits += count(words, w);
			for (String w : all)
				hits += count(words, w);
			if (ok && (any.isEmpty() || hits > 0)) {
				score.put(f, hits);
				found.add(f);
			}
		}
		found.sort((a, b) -> score.get(b) - score.get(a));
		return found;
	}

	private static int count(String words, String w) {
		int n = 0;
		for (int i = words.indexOf(" " + w + " "); i > -1; i = words.indexOf(" " + w + " ", i + 1))
			n++;
		return n;
	}

	private static String page(String title, String body) {
		return "<html>\n<head><title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n" + body + "\n</body>\n</html>\n";
	}

	private static String between(String s, String open, String close) {
		int i = s.indexOf(open), j = i < 0 ? -1 : s.indexOf(close, i);
		return j < 0 ? "" : s.substring(i + open.length(), j);
	}

	private static String text(String html) {
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "ISO-8859-1");
		} catch (Exception e) {
			return s;
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				m.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : p.substring(i + 1));
			}
		return m;
	}

	private static String rawParam(Map<String, String> m, String name) {
		return m.containsKey(name) ? m.get(name) : "";
	}

	private static int intParam(Map<String, String> m, String name, int def) {
		try {
			return Integer.parseInt(decode(m.get(name)).trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + "; charset=ISO-8859-1", body.getBytes("ISO-8859-1"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type.startsWith("text/html") && !type.contains("charset") ? type + "; charset=ISO-8859-1" : type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		if (!head)
			out.write(body);
		out.close();
	}
}
