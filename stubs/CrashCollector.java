// Stand-in for the crash collector server that CrashSendLog posts its reports to. Runs with the
// JDK alone: java stubs/CrashCollector.java <port> <file>
// It listens on 127.0.0.1; a POST to /Crashlytics appends the body (the report's JSON) as one line
// to <file> and answers 200. Any other method gets 405.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class CrashCollector {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Path file = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/Crashlytics", exchange -> {
			int status = 405;
			if ("POST".equals(exchange.getRequestMethod())) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				Files.write(file, (new String(body) + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				System.out.println("report received: " + body.length + " bytes");
				status = 200;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("crash collector on http://127.0.0.1:" + port + "/Crashlytics, reports to " + file);
	}
}
