// Stand-in for the app's backend (index.php?c=..&a=..) and for the parcel tracking service api.ickd.cn,
// used only for runs and tests. One local port speaks SOCKS5 (the JVM's socksProxyHost/socksProxyPort point here)
// and plain HTTP; every request is answered from the in-memory state in Backend, seeded from stubs/seed.json.
package net.talnoria.stub;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Each accepted connection gets its own daemon thread, which reads one request, answers it and
 * closes the socket, so keep-alive is never honoured; the SOCKS layer only consumes the handshake
 * and then reads the same stream as HTTP instead of relaying it anywhere.
 */
public final class StubServer {
	private static ServerSocket server;

	private StubServer() { }

	/** Binds 127.0.0.1:socksProxyPort (default 18089) and serves on daemon threads; quiet no-op if already bound. */
	public static synchronized void start() {
		if (server != null) { return; }
		int port = Integer.getInteger("socksProxyPort", 18089);
		ServerSocket ss = null;
		try {
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 50);
		} catch (BindException e) {
			closeQuietly(ss);
			return; // another class loader (or process) already serves this port
		} catch (IOException e) {
			closeQuietly(ss);
			throw new IllegalStateException("stub server: cannot bind 127.0.0.1:" + port, e);
		}
		String seedPath = System.getProperty("stub.seed", "stubs/seed.json");
		final Backend backend;
		try {
			backend = new Backend(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			closeQuietly(ss);
			throw new IllegalStateException("stub server: cannot load seed " + Paths.get(seedPath).toAbsolutePath(), e);
		}
		server = ss;
		final ServerSocket listening = ss;
		daemon(() -> acceptLoop(listening, backend), "stub-server-" + port);
	}

	/** Runs the stub server on its own until the process is killed. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("[stub] serving on 127.0.0.1:" + Integer.getInteger("socksProxyPort", 18089));
		Thread.currentThread().join();
	}

	private static void acceptLoop(ServerSocket ss, Backend backend) {
		while (!ss.isClosed()) {
			try {
				final Socket socket = ss.accept();
				daemon(() -> serve(socket, backend), "stub-connection");
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void daemon(Runnable task, String name) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null) { c.close(); }
		} catch (IOException ignored) { /* closed anyway */ }
	}

	static final class Request {
		String method, target, path;
		final Map<String, String> headers = new HashMap<String, String>();
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	}

	private static void serve(Socket socket, Backend backend) {
		try {
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			in.mark(1);
			int first = in.read();
			if (first < 0) { return; }
			if (first == 5) {
				if (!socksHandshake(in, out)) { return; }
			} else {
				in.reset();
			}
			Request req = readRequest(in, out);
			if (req == null) { return; }
			int status = 200;
			String type = "application/json; charset=utf-8";
			byte[] body;
			try {
				String host = req.headers.containsKey("host") ? req.headers.get("host") : "";
				host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
				if (host.equals("api.ickd.cn")) {
					body = utf8(backend.track(req.params).toString());
				} else if (req.path.startsWith("/images/")) {
					String name = decode(req.path.substring("/images/".length()));
					body = backend.image(name);
					if (body == null) {
						status = 404;
						type = "text/plain; charset=utf-8";
						body = utf8("no image " + name);
					} else {
						type = name.toLowerCase(Locale.ROOT).matches(".*\\.jpe?g") ? "image/jpeg" : "image/png";
					}
				} else {
					JSONObject answer = null;
					if (req.path.equals("/index.php")) {
						String c = req.params.get("c");
						String a = req.params.get("a");
						answer = backend.call(c == null ? "" : c, a == null ? "" : a, req.params, req.files);
					}
					if (answer == null) {
						status = 404;
						answer = new JSONObject().put("success", 0).put("message", "接口不存在");
					}
					body = utf8(answer.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				type = "text/plain; charset=utf-8";
				body = utf8("stub server error: " + e);
			}
			if (Boolean.getBoolean("stub.verbose")) {
				System.out.println("[stub] " + req.method + " " + req.target + " " + req.params.keySet() + " -> " + status);
			}
			String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Error")
					+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// client went away or sent garbage: nothing to answer
		} finally {
			closeQuietly(socket);
		}
	}

	/** SOCKS5 after the version byte: no authentication, CONNECT to any address type; the target is ignored. */
	private static boolean socksHandshake(InputStream in, OutputStream out) throws IOException {
		int methods = readByte(in);
		for (int i = 0; i < methods; i++) {
			readByte(in);
		}
		// Always selects method 0 (no authentication) without checking that the client offered it,
		// whereas a SOCKS5 server picks one of the offered methods or answers 0xFF when none is
		// acceptable.
		out.write(new byte[] {5, 0});
		out.flush();
		int version = readByte(in);
		int command = readByte(in);
		readByte(in);
		int addressType = readByte(in);
		int length = addressType == 1 ? 4 : addressType == 4 ? 16 : addressType == 3 ? readByte(in) : -1;
		if (version != 5 || length < 0) { return false; }
		readFully(in, length + 2);
		if (command != 1) {
			// Code 7 is the SOCKS5 "command not supported" reply, so BIND and UDP ASSOCIATE are
			// always refused here, where a full SOCKS5 server may carry them out.
			out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
			out.flush();
			return false;
		}
		out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
		out.flush();
		return true;
	}

	private static Request readRequest(InputStream in, OutputStream out) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) { return null; }
		String[] parts = line.split(" ");
		if (parts.length < 2) { return null; }
		Request req = new Request();
		req.method = parts[0].toUpperCase(Locale.ROOT);
		req.target = parts[1];
		for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
			int colon = h.indexOf(':');
			if (colon > 0) {
				req.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
		}
		String target = req.target;
		Matcher absolute = Pattern.compile("(?i)^https?://([^/?#]*)(.*)$").matcher(target);
		if (absolute.matches()) { // absolute-form, as sent to an HTTP proxy
			if (!req.headers.containsKey("host")) { req.headers.put("host", absolute.group(1)); }
			target = absolute.group(2).isEmpty() ? "/" : absolute.group(2);
		}
		int q = target.indexOf('?');
		req.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) { parseForm(target.substring(q + 1), req.params); }
		if ("100-continue".equalsIgnoreCase(req.headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		byte[] body = new byte[0];
		String te = req.headers.get("transfer-encoding");
		if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			while (true) {
				String size = readLine(in);
				if (size == null) { throw new EOFException("chunk size"); }
				int n = Integer.parseInt(size.replaceFirst(";.*", "").trim(), 16);
				if (n == 0) { break; }
				buf.write(readFully(in, n));
				readLine(in);
			}
			for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
				// trailer lines are dropped
			}
			body = buf.toByteArray();
		} else if (req.headers.containsKey("content-length")) {
			body = readFully(in, Integer.parseInt(req.headers.get("content-length").trim()));
		}
		String type = req.headers.containsKey("content-type") ? req.headers.get("content-type") : "";
		if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			Matcher b = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(type);
			if (b.find()) { parseMultipart(body, b.group(1) != null ? b.group(1) : b.group(2), req); }
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), req.params);
		}
		return req;
	}

	private static final Pattern PART_NAME = Pattern.compile("(?i)[;\\s]name\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))");
	private static final Pattern PART_FILE = Pattern.compile("(?i)[;\\s]filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))");

	private static void parseMultipart(byte[] body, String boundary, Request req) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = {'\r', '\n', '\r', '\n'};
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			int next = indexOf(body, delimiter, start);
			int split = indexOf(body, headEnd, start);
			if (next < 0 || split < 0 || split > next) { break; }
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') { end -= 2; }
			String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
			Matcher name = PART_NAME.matcher(headers);
			Matcher file = PART_FILE.matcher(headers);
			byte[] content = Arrays.copyOfRange(body, split + 4, Math.max(split + 4, end));
			if (name.find()) {
				String key = name.group(1) != null ? name.group(1) : name.group(2);
				if (file.find()) {
					req.files.put(key, content);
				} else {
					req.params.put(key, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static void parseForm(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) { continue; }
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) { continue outer; }
			}
			return i;
		}
		return -1;
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) { throw new EOFException(); }
		return b;
	}

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] data = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(data, off, n - off);
			if (r < 0) { throw new EOFException("body cut short"); }
			off += r;
		}
		return data;
	}

	/** One line without its CR LF, decoded as UTF-8; null at end of stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b = in.read();
		if (b < 0) { return null; }
		while (b >= 0 && b != '\n') {
			buf.write(b);
			b = in.read();
		}
		String line = new String(buf.toByteArray(), StandardCharsets.UTF_8);
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
