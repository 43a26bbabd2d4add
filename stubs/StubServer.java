/*
 * STUB SERVER: a small working replacement of the app's server (config.serverUrl + "/srv/*.php"
 * and the users' photos under config.imagesUrl), which can't be had here. JDK only. It keeps
 * users, videos, comments, likes, reports, views and messages in memory, seeded from
 * stubs/seed.txt, checks idusu against c, and computes every answer from that state.
 *
 * Start: java stubs/StubServer.java [port [seed file]]   (from the project's root; port 8090)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer {
	/** Rows per batch of coments_buscvideo.php and likes.php. */
	public static final int BATCH = 4;

	public static class User {
		public long id;
		public String code, name, vfoto, privados, fnacd, fnacm, fnaca, sexo, coments, featured;
	}

	public static class Video {
		public long id, owner;
		public String format, description;
		public boolean acceptsComments;
	}

	public static class Comment {
		public long id, video, author;
		/** ddMMyyHHmm in the server's time zone, UTC. */
		public String date, text;
	}

	public final Map<Long, User> users = new LinkedHashMap<>();
	public final Map<Long, Video> videos = new LinkedHashMap<>();
	/** In the order they were written. */
	public final List<Comment> comments = new ArrayList<>();
	/** {video, user}, in the order they were given. */
	public final List<long[]> likes = new ArrayList<>();
	public final List<long[]> reports = new ArrayList<>();
	public final List<long[]> views = new ArrayList<>();
	/** {from, to, text}. */
	public final List<String[]> messages = new ArrayList<>();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		StubServer stub = new StubServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/seed.txt"));
		System.out.println("stub server on http://localhost:" + stub.port());
	}

	/**
	 * Seeds the state and starts serving on the loopback address; port 0 takes a free one.
	 */
	public StubServer(int port, Path seed) throws IOException {
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("user")) {
				User u = new User();
				u.id = Long.parseLong(f[1]);
				u.code = f[2];
				u.name = f[3];
				u.vfoto = f[4];
				u.privados = f[5];
				u.fnacd = f[6];
				u.fnacm = f[7];
				u.fnaca = f[8];
				u.sexo = f[9];
				u.coments = f[10];
				u.featured = f[11];
				users.put(u.id, u);
			} else if (f[0].equals("video")) {
				Video v = new Video();
				v.id = Long.parseLong(f[1]);
				v.owner = Long.parseLong(f[2]);
				v.format = f[3];
				v.acceptsComments = f[4].equals("1");
				v.description = f[5];
				videos.put(v.id, v);
			} else if (f[0].equals("comment")) {
				Comment c = new Comment();
				c.id = Long.parseLong(f[1]);
				c.video = Long.parseLong(f[2]);
				c.author = Long.parseLong(f[3]);
				c.date = f[4];
				c.text = f[5];
				comments.add(c);
			} else if (f[0].equals("like")) {
				likes.add(new long[] { Long.parseLong(f[1]), Long.parseLong(f[2]) });
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		int status = 200;
		byte[] out;
		synchronized (this) {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Matcher photo = Pattern.compile("/srv/imgs/usus/(\\d+)_1_p\\.jpg").matcher(path);
			if (photo.matches()) {
				out = photo(Long.parseLong(photo.group(1)));
				if (out == null) {
					status = 404;
					out = new byte[0];
				}
			} else {
				User user = users.get(parseId(q.get("idusu")));
				String answer;
				if (!path.startsWith("/srv/") || !path.endsWith(".php")) {
					status = 404;
					answer = "";
				} else if (user == null || !user.code.equals(q.get("c"))) {
					answer = "ANDROID:KO MOTIVO:AUTH";
				} else {
					answer = answer(path.substring(5), q, user, new String(body, StandardCharsets.ISO_8859_1), ex.getRequestHeaders().getFirst("Content-Type"));
				}
				out = answer.getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String answer(String endpoint, Map<String, String> q, User user, String body, String contentType) {
		Video video = videos.get(parseId(q.containsKey("idv") ? q.get("idv") : q.get("id_buscvideo")));
		switch (endpoint) {
			case "coments_buscvideo.php":
				return video == null ? "ANDROID:KO" : commentsBatch(video, user, parseId(q.get("idc")), "1".equals(q.get("es_ini")));
			case "enviar_coment_buscvideo.php": {
				if (video == null) {
					return "ANDROID:KO";
				}
				if (!video.acceptsComments) {
					return "ANDROID:KO MOTIVO:NOADMITE";
				}
				Comment c = new Comment();
				c.id = comments.stream().mapToLong(x -> x.id).max().orElse(0) + 1;
				c.video = video.id;
				c.author = user.id;
				c.date = now();
				c.text = part(body, contentType, "m");
				comments.add(c);
				return "ANDROID:OK ID:" + c.id + "-";
			}
			case "eliminar_coment_buscvideo.php": {
				long idc = parseId(q.get("idc"));
				boolean removed = comments.removeIf(c -> c.id == idc && (c.author == user.id || videos.get(c.video).owner == user.id));
				return removed ? "ANDROID:OK" : "ANDROID:KO";
			}
			case "likes.php":
				return video == null ? "ANDROID:KO" : likesBatch(video, Integer.parseInt(q.get("n")));
			case "like_buscvideo.php":
				if (video == null) {
					return "ANDROID:KO";
				}
				likes.removeIf(l -> l[0] == video.id && l[1] == user.id);
				if ("1".equals(q.get("modo"))) {
					likes.add(new long[] { video.id, user.id });
				}
				return "ANDROID:OK";
			case "reportar_buscvideo.php":
				return record(reports, video, user);
			case "buscvideo_visto.php":
				return record(views, video, user);
			case "eliminar_buscvideo.php":
				if (video == null || video.owner != user.id) {
					return "ANDROID:KO";
				}
				videos.remove(video.id);
				comments.removeIf(c -> c.video == video.id);
				likes.removeIf(l -> l[0] == video.id);
				return "ANDROID:OK";
			case "enviar_mensaje.php": {
				User dest = users.get(parseId(q.get("idusu_dest")));
				if (dest == null) {
					return "ANDROID:KO";
				}
				messages.add(new String[] { user.id + "", dest.id + "", part(body, contentType, "m") });
				return "ANDROID:OK ID:" + messages.size() + "-";
			}
			default:
				return "ANDROID:KO";
		}
	}

	/**
	 * Newest first, BATCH rows: the newest ones, or those older than idc; then S (more) or N;
	 * the first batch adds likes, liked (0/1) and the comment count.
	 */
	private String commentsBatch(Video video, User user, long idc, boolean first) {
		List<Comment> list = new ArrayList<>();
		for (Comment c : comments) {
			if (c.video == video.id && (first || c.id < idc)) {
				list.add(c);
			}
		}
		list.sort((a, b) -> Long.compare(b.id, a.id));
		StringBuilder sb = new StringBuilder("ANDROID:OK DATOS:");
		for (Comment c : list.subList(0, Math.min(BATCH, list.size()))) {
			User a = users.get(c.author);
			sb.append(c.id).append('-').append(c.text.replace("-", "@X@").replace(",", "@Y@")).append('-').append(c.date).append('-')
					.append(a.id).append('-').append(a.name).append('-').append(a.vfoto).append('-').append(a.privados).append('-')
					.append(a.fnacd).append('-').append(a.fnacm).append('-').append(a.fnaca).append('-').append(a.sexo).append('-')
					.append(a.coments).append(',');
		}
		sb.append(list.size() > BATCH ? "S" : "N");
		if (first) {
			long count = comments.stream().filter(c -> c.video == video.id).count();
			List<User> likers = likers(video);
			sb.append(',').append(likers.size()).append(',').append(likers.contains(user) ? 1 : 0).append(',').append(count);
		}
		return sb.append(';').toString();
	}

	/**
	 * BATCH likers from offset n, newest like first; then S (more) or N.
	 */
	private String likesBatch(Video video, int n) {
		List<User> list = likers(video);
		StringBuilder sb = new StringBuilder("ANDROID:OK DATOS:");
		for (User u : list.subList(Math.min(n, list.size()), Math.min(n + BATCH, list.size()))) {
			sb.append(u.id).append('-').append(u.name.replace(",", "@X@").replace("-", "@Y@")).append('-').append(u.vfoto).append('-')
					.append(u.privados).append('-').append(u.fnacd).append('-').append(u.fnacm).append('-').append(u.fnaca).append('-')
					.append(u.sexo).append('-').append(u.coments).append('-').append(u.featured).append(',');
		}
		return sb.append(n + BATCH < list.size() ? "S" : "N").append(';').toString();
	}

	public synchronized List<User> likers(Video video) {
		List<User> list = new ArrayList<>();
		for (int i = likes.size() - 1; i >= 0; i--) {
			if (likes.get(i)[0] == video.id) {
				list.add(users.get(likes.get(i)[1]));
			}
		}
		return list;
	}

	private String record(List<long[]> list, Video video, User user) {
		if (video == null) {
			return "ANDROID:KO";
		}
		list.add(new long[] { video.id, user.id });
		return "ANDROID:OK";
	}

	/**
	 * The user's photo as a JPEG of one colour that follows the user and the photo version.
	 */
	private byte[] photo(long id) throws IOException {
		User u = users.get(id);
		if (u == null || u.vfoto.equals("0")) {
			return null;
		}
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(((id * 7 + u.vfoto.hashCode()) % 36) / 36f, 0.6f, 0.8f);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	/**
	 * A part of a multipart body, URL-decoded as the app encodes it.
	 */
	private static String part(String body, String contentType, String name) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		for (String p : body.split(Pattern.quote(boundary))) {
			if (p.contains("name=\"" + name + "\"")) {
				String value = p.substring(p.indexOf("\r\n\r\n") + 4);
				value = value.substring(0, value.lastIndexOf("\r\n"));
				return URLDecoder.decode(value, StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static long parseId(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("ddMMyyHHmm");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}
}
