// Stand-in for the server that collects the records the app sends (the Send option):
// it listens on this machine only, prints each POSTed record and answers 200; anything else 405.
// Start: java stubs/RecordServer.java PORT
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class RecordServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestMethod().equals("POST")) {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				System.out.println("Record received:\n" + body.toString("UTF-8"));
				exchange.sendResponseHeaders(200, -1);
			} else
				exchange.sendResponseHeaders(405, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + port + "/");
	}
}
