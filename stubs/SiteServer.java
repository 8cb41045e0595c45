// Stand-in for the picture and statistics site (url_base): serves FOLDER's files, answers the
// statistics path 200 and prints each hit's query. Run: java stubs/SiteServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SiteServer {

	public static void main(String[] args) throws IOException {
		Path folder=Path.of(args[1]).toAbsolutePath().normalize();
		HttpServer server=HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/stat", ex -> {
			System.out.println("stat hit: "+ex.getRequestURI().getRawQuery());
			answer(ex, 200, new byte[0]);
		});
		server.createContext("/", ex -> {
			Path file=folder.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
			if (file.startsWith(folder) && Files.isRegularFile(file)) {
				answer(ex, 200, Files.readAllBytes(file));
			} else {
				answer(ex, 404, new byte[0]);
			}
		});
		server.start();
		System.out.println("site on http://localhost:"+args[0]+"/ serving "+folder);
	}

	private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length==0 ? -1 : body.length);
		try (OutputStream out=ex.getResponseBody()) {
			out.write(body);
		}
	}
}
