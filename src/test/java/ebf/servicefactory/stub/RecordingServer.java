/*
 * Runs an HTTP server on a free loopback port that answers every path with the configured status
 * and reply. It keeps the path, UTF-8 body and headers of the latest request, and a request count.
 * Tests set status and reply before a call and read the recorded fields after it. The fields are
 * volatile because the handler runs on the server's own thread.
 */
package ebf.servicefactory.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on 127.0.0.1 for the tests: it records the last request and answers with the set
 * status and reply.
 */
public class RecordingServer {
	private final HttpServer server;
	public volatile int status = 200;
	public volatile String reply = "{}";
	public volatile String path;
	public volatile String body;
	public volatile Headers headers;
	public volatile int count;

	public RecordingServer() throws IOException {
		// Port 0 lets the system choose a free port, which base reads back; a backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[4096];
			int n;
			// The request body is read to its end before anything is recorded or answered.
			while ((n = in.read(buffer)) != -1) {
				received.write(buffer, 0, n);
			}
			path = exchange.getRequestURI().getPath();
			body = new String(received.toByteArray(), StandardCharsets.UTF_8);
			headers = exchange.getRequestHeaders();
			// count lets a test see how many requests reached this server, for example to check
			// that load is spread across servers.
			count++;
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not the character count, so a reply with Chinese
			// text still has the right Content-Length.
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
	}

	public String base(String serviceName) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + serviceName;
	}

	public void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}
}
