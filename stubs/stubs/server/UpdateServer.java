// Stand-in for the app's update server (Updater's CHECK_VERSION_URL, port 9000), which is not
// available here. Runs on loopback for tests and by hand; host names reach it through a JVM hosts
// file (-Djdk.net.hosts.file), the app's URLs are not changed.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Answers the version check with the XML Updater parses:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;update&gt;&lt;v&gt;versionCode&lt;/v&gt;&lt;c&gt;crc32 of the apk&lt;/c&gt;&lt;url&gt;http://HOST:9000/latest/mobile/package/versionCode.apk&lt;/url&gt;&lt;desc&gt;line1|line2&lt;/desc&gt;&lt;/update&gt;
 * </pre>
 * HOST is the Host header of the check request. With no release set it answers
 * {@code <update><v>0</v></update>}: Updater updates only when v is greater than the installed
 * versionCode, so that reads as "no update". Every answer has a Content-Length, which Downloader
 * reports as progress.
 */
public class UpdateServer {

	public static final int PORT = 9000;
	public static final String CHECK_PATH = "/latest/mobile/banben.cw";
	public static final String PACKAGE_PATH = "/latest/mobile/package/";

	private static final String NO_RELEASE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update><v>0</v></update>\n";

	private static class Release {
		final int versionCode;
		final File apk;
		final long crc;
		final String[] descLines;

		Release(int versionCode, File apk, long crc, String[] descLines) {
			this.versionCode = versionCode;
			this.apk = apk;
			this.crc = crc;
			this.descLines = descLines;
		}
	}

	private HttpServer server;
	private volatile Release release;

	/**
	 * Binds 127.0.0.1:9000 and starts serving.
	 */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
		server.createContext(CHECK_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleCheck(exchange);
			}
		});
		server.createContext(PACKAGE_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handlePackage(exchange);
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Publishes a release: the version code, the .apk served for it and the description lines
	 * (sent joined by '|', which Updater turns into line breaks).
	 */
	public void setRelease(int versionCode, File apk, String... descLines) throws IOException {
		release = new Release(versionCode, apk, crc32(apk), descLines.clone());
	}

	/**
	 * The XML the version check answers, for a request that named the given host (host:port).
	 */
	public String checkResponse(String host) {
		Release r = release;
		if (r == null) {
			return NO_RELEASE_XML;
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>"
				+ "<v>" + r.versionCode + "</v>"
				+ "<c>" + r.crc + "</c>"
				+ "<url>" + escape("http://" + host + packagePath(r)) + "</url>"
				+ "<desc>" + escape(String.join("|", r.descLines)) + "</desc>"
				+ "</update>\n";
	}

	private static String packagePath(Release r) {
		return PACKAGE_PATH + r.versionCode + ".apk";
	}

	private void handleCheck(HttpExchange exchange) throws IOException {
		drain(exchange);
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + PORT;
		}
		byte[] body = checkResponse(host).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void handlePackage(HttpExchange exchange) throws IOException {
		drain(exchange);
		Release r = release;
		if (r == null || !exchange.getRequestURI().getPath().equals(packagePath(r)) || !r.apk.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.sendResponseHeaders(200, r.apk.length());
		OutputStream out = exchange.getResponseBody();
		Files.copy(r.apk.toPath(), out);
		out.close();
	}

	private static void drain(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		byte[] buf = new byte[4096];
		while (in.read(buf) > 0) {
			// the request body is not used
		}
		in.close();
	}

	private static long crc32(File file) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(file.toPath()));
		return crc.getValue();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Usage: UpdateServer [versionCode apkFile [descLine ...]]. Without arguments it answers "no
	 * update". Runs until the process is stopped.
	 */
	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer();
		if (args.length >= 2) {
			s.setRelease(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
		}
		s.start();
		System.out.println("Update server on http://127.0.0.1:" + PORT + CHECK_PATH);
		System.out.print(s.checkResponse("127.0.0.1:" + PORT));
	}
}
