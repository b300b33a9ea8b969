package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the firmware update server (update.example, www.update-server.example, 203.0.113.10:8080), which
 * can't be had. Serves the files of a folder over HTTP GET, the URL's path being the path under the folder:
 * the XML descriptions (e.g. update/oa09_camera/camOA09.xml, update/os06a_camera/camOS06A.xml: an update element
 * holding time, version, name, size, log and url) and the firmware zips their url names. XML goes out as text/xml
 * without a charset, as the app decodes Volley's ISO-8859-1 text as UTF-8.
 * Start: java -cp target/classes standin.UpdateServer [port, default 8080] [folder, default update-server]
 */
public class UpdateServer {
	private final HttpServer server;

	public UpdateServer(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "text/xml" : "application/zip");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 1 ? args[1] : "update-server");
		UpdateServer server = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, folder);
		System.out.println("update server on port " + server.getPort() + ", serving " + folder.getAbsolutePath());
	}
}
