/*
 * TenorServer: a stand-in for the Tenor API v1 server (api.tenor.com/v1 and its media hosts), written
 * for this project because the real server can't be reached from here. It answers the requests
 * com.rendalin.gifkiller.tenor.TenorApi sends (anonid, trending, categories, trending_terms,
 * autocomplete, search_suggestions, search, random) from its own small catalogue
 * (stubs/tenor/catalogue.json), and serves every media URL it hands out as a small one-colour GIF
 * that it encodes itself. It listens on 127.0.0.1 only, and prints one line per request to stdout.
 *
 * Paging ("trending", "search"): `pos` is an offset as a decimal string (empty, absent or not a number
 * = 0) and `limit` the page size (default 20). "next" is always the offset just after the last item
 * returned, so on the last page it equals the number of matches, and a request at that offset gets
 * an empty "results" with the same "next". "next" is never "" or missing: GifListFragment and
 * SearchResultAct send the stored "next" back as `pos` without checking it, and an empty (or null)
 * token would make them fetch the first page again, so paging would never stop.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class TenorServer {

	/** Media formats given for each item, with their square size in pixels. */
	private static final String[] FORMATS = {"tinygif", "gif", "nanogif"};
	/**
	 * Only three GIF formats are given; Tenor's media object also lists others such as mp4 and
	 * webm, so code that reads those finds nothing here.
	 */
	private static final int[] SIZES = {32, 48, 16};
	private static final int CATEGORY_SIZE = 48;

	private final HttpServer server;
	private final List<JSONObject> items = new ArrayList<>();
	private final List<JSONObject> categories = new ArrayList<>();
	private final Map<String, byte[]> gifCache = new ConcurrentHashMap<>();

	private TenorServer(File catalogue) throws IOException {
		JSONObject root = JSON.parseObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < root.getJSONArray("items").size(); i++)
			items.add(root.getJSONArray("items").getJSONObject(i));
		for (int i = 0; i < root.getJSONArray("categories").size(); i++)
			categories.add(root.getJSONArray("categories").getJSONObject(i));
		items.sort((a, b) -> Integer.compare(b.getIntValue("shares"), a.getIntValue("shares")));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "tenor-standin");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on a port the OS chooses. */
	public static TenorServer start(File catalogue) throws IOException {
		return new TenorServer(catalogue);
	}

	/** The API base the app should use, e.g. http://127.0.0.1:PORT/v1 */
	public String baseUrl() {
		return origin() + "/v1";
	}

	private String origin() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// ---------------------------------------------------------------- requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
					+ (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : ""));
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String origin = origin();
			if (path.startsWith("/media/")) {
				byte[] gif = media(path);
				if (gif != null) {
					send(ex, 200, "image/gif", gif);
					return;
				}
			} else if (path.startsWith("/v1/")) {
				JSONObject answer = api(path.substring(4).replaceAll("/+$", ""), q, origin);
				if (answer != null) {
					send(ex, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			sendError(ex, 404, "not found: " + path);
		} catch (Exception e) {
			sendError(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private JSONObject api(String endpoint, Map<String, String> q, String origin) {
		// The key parameter is never read, so requests with no key or a wrong one succeed, where
		// Tenor rejects them; locale, contentfilter and media_filter are ignored too.
		String term = q.getOrDefault("q", "").trim();
		JSONObject out = new JSONObject(true);
		switch (endpoint) {
		case "anonid":
			out.put("anon_id", UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT));
			return out;
		case "trending":
			return page(items, q, origin);
		case "search":
			return page(search(term), q, origin);
		case "random": {
			// Matching items (all items for an empty q) in random order, at most `limit`; no paging.
			List<JSONObject> found = search(term);
			Collections.shuffle(found);
			JSONArray results = new JSONArray();
			for (JSONObject item : found.subList(0, Math.min(found.size(), number(q.get("limit"), 20))))
				results.add(itemJson(item, origin));
			out.put("results", results);
			return out;
		}
		// The type parameter is ignored, so every call gives the same catalogue list, where Tenor
		// returns emoji or trending sets for those types.
		case "categories": {
			JSONArray tags = new JSONArray();
			for (int i = 0; i < categories.size(); i++) {
				JSONObject c = categories.get(i);
				JSONObject tag = new JSONObject(true);
				tag.put("searchterm", c.getString("searchterm"));
				tag.put("path", origin + "/v1/search?q=" + encode(c.getString("searchterm")));
				tag.put("image", origin + "/media/category/" + i + ".gif");
				tag.put("name", c.getString("name"));
				tags.add(tag);
			}
			out.put("tags", tags);
			return out;
		}
		case "trending_terms":
			out.put("results", terms("", number(q.get("limit"), 20)));
			return out;
		case "autocomplete":
		case "search_suggestions":
			// Terms that start with q come first, then terms that contain it; an empty q gives [].
			out.put("results", term.isEmpty() ? new JSONArray() : terms(term, number(q.get("limit"), 10)));
			return out;
		default:
			return null;
		}
	}

	/**
	 * Search rule: q is split on white space; an item matches when ANY word occurs (case-insensitive)
	 * in its title or in one of its tags. Results are ordered by how many words matched, then by
	 * shares. An empty q matches every item.
	 */
	private List<JSONObject> search(String term) {
		String[] words = term.toLowerCase(Locale.ROOT).split("\\s+");
		Map<JSONObject, Integer> hits = new HashMap<>();
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject item : items) {
			String text = (item.getString("title") + "\n" + String.join("\n", tags(item))).toLowerCase(Locale.ROOT);
			int n = 0;
			for (String w : words)
				if (!w.isEmpty() && text.contains(w))
					n++;
			if (n > 0 || term.isEmpty()) {
				hits.put(item, n);
				found.add(item);
			}
		}
		found.sort((a, b) -> hits.get(b) - hits.get(a)); // stable: ties stay in shares order
		return found;
	}

	private JSONObject page(List<JSONObject> list, Map<String, String> q, String origin) {
		int from = Math.min(number(q.get("pos"), 0), list.size());
		// limit has no upper bound here, while Tenor caps a page at 50.
		int to = Math.min(from + Math.max(1, number(q.get("limit"), 20)), list.size());
		JSONArray results = new JSONArray();
		for (JSONObject item : list.subList(from, to))
			results.add(itemJson(item, origin));
		JSONObject out = new JSONObject(true);
		out.put("results", results);
		out.put("next", String.valueOf(to));
		return out;
	}

	/** Catalogue tags, most shared first (by the summed shares of the items carrying them), filtered by prefix. */
	private JSONArray terms(String prefix, int limit) {
		// Terms are built from catalogue tags weighted by shares, not from what people are
		// searching, as Tenor's trending terms are.
		Map<String, Integer> shares = new LinkedHashMap<>();
		for (JSONObject item : items)
			for (String tag : tags(item))
				shares.merge(tag, item.getIntValue("shares"), Integer::sum);
		for (JSONObject c : categories)
			shares.putIfAbsent(c.getString("searchterm"), 0);
		String p = prefix.toLowerCase(Locale.ROOT);
		List<String> starts = new ArrayList<>(), contains = new ArrayList<>();
		for (String t : shares.keySet()) {
			String lower = t.toLowerCase(Locale.ROOT);
			if (lower.startsWith(p))
				starts.add(t);
			else if (lower.contains(p))
				contains.add(t);
		}
		starts.sort((a, b) -> shares.get(b) - shares.get(a));
		contains.sort((a, b) -> shares.get(b) - shares.get(a));
		starts.addAll(contains);
		return new JSONArray(new ArrayList<Object>(starts.subList(0, Math.min(starts.size(), Math.max(0, limit)))));
	}

	/** An item with the fields TenorApi.parseGifs reads. */
	private JSONObject itemJson(JSONObject item, String origin) {
		String id = item.getString("id");
		JSONObject media = new JSONObject(true);
		for (int i = 0; i < FORMATS.length; i++) {
			String url = origin + "/media/" + id + "/" + FORMATS[i] + ".gif";
			JSONObject m = new JSONObject(true);
			m.put("url", url);
			// preview is the GIF itself rather than a still frame, and duration is always 0.
			m.put("preview", url);
			m.put("size", gif(item.getString("color"), SIZES[i]).length);
			m.put("dims", new int[] {SIZES[i], SIZES[i]});
			m.put("duration", 0.0);
			media.put(FORMATS[i], m);
		}
		JSONObject out = new JSONObject(true);
		out.put("tags", tags(item));
		// Both url and itemurl point at the GIF, not at an item page as they do on Tenor.
		out.put("url", origin + "/media/" + id + "/gif.gif");
		out.put("created", item.getLongValue("created"));
		out.put("shares", item.getIntValue("shares"));
		out.put("itemurl", origin + "/media/" + id + "/gif.gif");
		out.put("composite", item.getString("title"));
		out.put("hasaudio", item.getBooleanValue("hasaudio"));
		out.put("title", item.getString("title"));
		out.put("id", id);
		out.put("media", new JSONArray(Collections.<Object>singletonList(media)));
		return out;
	}

	/** /media/<id>/<format>.gif or /media/category/<index>.gif, else null. */
	private byte[] media(String path) {
		String[] p = path.split("/");
		if (p.length != 4 || !p[3].endsWith(".gif"))
			return null;
		String name = p[3].substring(0, p[3].length() - 4);
		if (p[2].equals("category")) {
			int i = number(name, -1);
			return i >= 0 && i < categories.size() ? gif(categories.get(i).getString("color"), CATEGORY_SIZE) : null;
		}
		for (JSONObject item : items)
			for (int i = 0; i < FORMATS.length; i++)
				if (item.getString("id").equals(p[2]) && FORMATS[i].equals(name))
					return gif(item.getString("color"), SIZES[i]);
		return null;
	}

	// ---------------------------------------------------------------- helpers

	private static List<String> tags(JSONObject item) {
		return item.getJSONArray("tags").toJavaList(String.class);
	}

	/** Query parameters, percent-decoded ('+' and %20 give a space); a malformed value is kept raw. */
	private static Map<String, String> query(String raw) {
		Map<String, String> out = new HashMap<>();
		if (raw == null)
			return out;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// keep it as it came
			}
			out.putIfAbsent(key, value);
		}
		return out;
	}

	private static int number(String s, int fallback) {
		try {
			return s == null || s.trim().isEmpty() ? fallback : Math.max(0, Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static void sendError(HttpExchange ex, int status, String message) throws IOException {
		JSONObject err = new JSONObject(true);
		err.put("error", message);
		err.put("code", status);
		send(ex, status, "application/json; charset=UTF-8", err.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- GIF encoder

	private byte[] gif(String color, int size) {
		return gifCache.computeIfAbsent(color + "/" + size, k -> solidGif(Integer.parseInt(color.replace("#", ""), 16), size));
	}

	/** A GIF89a of size x size pixels, all of colour rgb (0xRRGGBB): 2-colour global table, one image, LZW data. */
	static byte[] solidGif(int rgb, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("GIF89a".getBytes(StandardCharsets.US_ASCII));
		le16(out, size);
		le16(out, size);
		out.write(0x80); // global colour table present, 2 entries (size field 0)
		out.write(0); // background colour index
		out.write(0); // pixel aspect ratio
		out.write(rgb >> 16 & 0xFF); // colour 0: the item's colour
		out.write(rgb >> 8 & 0xFF);
		out.write(rgb & 0xFF);
		out.write(0); // colour 1: black (unused)
		out.write(0);
		out.write(0);
		out.write(0x2C); // image descriptor: at 0,0, full size, no local table, not interlaced
		le16(out, 0);
		le16(out, 0);
		le16(out, size);
		le16(out, size);
		out.write(0);
		out.write(2); // LZW minimum code size
		byte[] data = lzw(new byte[size * size], 2);
		for (int i = 0; i < data.length; i += 255) { // data sub-blocks of at most 255 bytes
			int n = Math.min(255, data.length - i);
			out.write(n);
			out.write(data, i, n);
		}
		out.write(0); // block terminator
		out.write(0x3B); // trailer
		return out.toByteArray();
	}

	/** GIF-flavoured LZW: variable code width (up to 12 bits), codes packed least significant bit first. */
	private static byte[] lzw(byte[] pixels, int minCodeSize) {
		int clear = 1 << minCodeSize, eoi = clear + 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<Integer, Integer> table = new HashMap<>(); // (prefix code << 8 | pixel) -> code
		int width = minCodeSize + 1, next = eoi + 1;
		int[] bits = {0, 0}; // pending bit buffer, number of pending bits
		emit(out, bits, clear, width);
		int prefix = pixels[0] & 0xFF;
		for (int i = 1; i < pixels.length; i++) {
			int c = pixels[i] & 0xFF, key = prefix << 8 | c;
			Integer code = table.get(key);
			if (code != null) {
				prefix = code;
				continue;
			}
			emit(out, bits, prefix, width);
			if (next < 4096) {
				table.put(key, next++);
				// the decoder adds this entry one code later, so it widens when next exceeds 2^width
				if (next > 1 << width && width < 12)
					width++;
			} else {
				emit(out, bits, clear, width);
				table.clear();
				width = minCodeSize + 1;
				next = eoi + 1;
			}
			prefix = c;
		}
		emit(out, bits, prefix, width);
		emit(out, bits, eoi, width);
		if (bits[1] > 0)
			out.write(bits[0] & 0xFF);
		return out.toByteArray();
	}

	private static void emit(ByteArrayOutputStream out, int[] bits, int code, int width) {
		bits[0] |= code << bits[1];
		bits[1] += width;
		while (bits[1] >= 8) {
			out.write(bits[0] & 0xFF);
			bits[0] >>>= 8;
			bits[1] -= 8;
		}
	}

	private static void le16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write(v >> 8 & 0xFF);
	}
}
