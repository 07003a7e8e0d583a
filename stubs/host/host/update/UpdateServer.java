/*
 * Stand-in for the update server named by UpdateCheck.UPDATE_URL: a small local HTTP server on
 * this machine (the JVM's hosts file, stubs/hosts, points the URL's host at 127.0.0.1). It serves
 * update.txt, one JSON array line as UpdateCheck.getContent reads it, describing the zip that the
 * run gives (its size and MD5 computed from the file as it is at that request), and the zip
 * itself at the downloadUrl, from the offset of the RANGE header that the download sends.
 */
package host.update;

import com.evmero.upgrade.Utils.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
	public static final String DIR = "/down-eng/upgrade/padtv/";
	private final HttpServer server;
	private final int verCode;
	private final String verName;
	private final File zip;

	/** Serves version verCode (named verName), whose download is the zip holding one apk. */
	public UpdateServer(int verCode, String verName, File zip) throws IOException {
		this.verCode = verCode;
		this.verName = verName;
		this.zip = zip;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext(DIR + "update.txt", this::updateInfo);
		server.createContext(DIR + zip.getName(), this::download);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void updateInfo(HttpExchange exchange) throws IOException {
		try {
			String apk = zip.getName().replaceFirst("\\.zip$", "");
			JSONObject info = new JSONObject();
			info.put("appname", "padtv");
			info.put("verCode", String.valueOf(verCode));
			info.put("verName", verName);
			info.put("size", zip.length());
			info.put("apkname", apk);
			info.put("downloadUrl", "http://update-server.example" + DIR + zip.getName());
			info.put("md5", new MD5().md5sum(zip.getPath()));
			info.put("desc", "Version " + verName);
			send(exchange, 200, (new JSONArray().put(info).toString() + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(exchange, 500, new byte[0]);
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("RANGE");
		if (range != null && range.startsWith("bytes=")) {
			from = Long.parseLong(range.substring(6, range.indexOf('-')));
		}
		try (RandomAccessFile file = new RandomAccessFile(zip, "r")) {
			byte[] body = new byte[(int) Math.max(0, file.length() - from)];
			file.seek(from);
			file.readFully(body);
			send(exchange, from > 0 ? 206 : 200, body);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
