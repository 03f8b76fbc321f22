/*
 * Stand-in for the HTTP servers the SDKs talk to: the push ads' file host (icons, screenshots,
 * APKs) and the popup ad server (config, ad lists, images, events). It serves the files under
 * <stub.root>/www, and the APK the build makes in <stub.files>, with Range requests, and answers
 * 404 to a GET of a file it lacks; a report (GET /report...) or any other request (an
 * event) is recorded and answered with {"res_code":0}.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubHttpServer {
	public static final int PORT = 7880;
	private static HttpServer server;
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", StubHttpServer::handle);
		server.start();
	}

	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public static void clearRequests() {
		requests.clear();
	}

	static File fileFor(String path) {
		File www = new File(System.getProperty("stub.root", "stubs"), "www");
		File f = new File(www, path);
		if (f.isFile() && f.toPath().normalize().startsWith(www.toPath().normalize())) return f;
		f = new File(System.getProperty("stub.files", "target/stub-files"), new File(path).getName());
		return f.isFile() ? f : null;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			File file = "GET".equals(method) || "HEAD".equals(method) ? fileFor(path) : null;
			if (file == null && "GET".equals(method) && !path.startsWith("/report")) {
				requests.add(method + " " + path + " 404");
				ex.sendResponseHeaders(404, -1);
				return;
			}
			if (file == null) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String query = ex.getRequestURI().getRawQuery();
				requests.add(method + " " + path + (query == null ? "" : "?" + query)
						+ (body.isEmpty() ? "" : " " + body));
				byte[] answer = "{\"res_code\":0}".getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json");
				ex.sendResponseHeaders(200, answer.length);
				ex.getResponseBody().write(answer);
				return;
			}
			requests.add(method + " " + path);
			serveFile(ex, file, "HEAD".equals(method));
		} finally {
			ex.close();
		}
	}

	private static void serveFile(HttpExchange ex, File file, boolean headOnly) throws IOException {
		long length = file.length();
		long start = 0, end = length - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			Matcher m = RANGE.matcher(range.trim());
			// A suffix range such as bytes=-500, or a list of ranges, does not match RANGE here,
			// so the whole file is sent with 200. HTTP lets a server ignore Range this way, but
			// servers that support those forms answer 206.
			if (m.matches()) {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
				if (start >= length || start > end) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
		}
		long count = end - start + 1;
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
		if (headOnly) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			OutputStream out = ex.getResponseBody();
			byte[] buffer = new byte[8192];
			while (count > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (n < 0) break;
				out.write(buffer, 0, n);
				count -= n;
			}
		}
	}
}
