/*
 * Stand-in for the remote service that a stub calls: the user's own HTTP service, which this
 * project does not hold. Used only by the README's example, never by the library or its tests.
 *
 * Arguments: port, ZooKeeper connect string, service name. It registers its base url
 * http://127.0.0.1:<port>/<serviceName> as an ephemeral child of /<serviceName> and answers
 * POST <base>/<operation>.json with JSON computed from the request; a body that is not JSON gets
 * {"systemData": {...}}.
 */

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class StandInService {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String serviceName = args[2];
		String base = "http://127.0.0.1:" + port + "/" + serviceName;

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/" + serviceName + "/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			JsonObject reply = new JsonObject();
			try {
				reply.add("request", JsonParser.parseString(body));
				reply.addProperty("operation", path.substring(path.lastIndexOf('/') + 1).replace(".json", ""));
				reply.addProperty("server", base);
				reply.addProperty("username", exchange.getRequestHeaders().getFirst("username"));
			} catch (JsonParseException e) {
				JsonObject systemData = new JsonObject();
				systemData.addProperty("message", "request body is not JSON: " + e.getMessage());
				reply.add("systemData", systemData);
			}
			byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();

		ZooKeeper zk = new ZooKeeper(args[1], 30000, event -> { });
		try {
			zk.create("/" + serviceName, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
		}
		zk.create("/" + serviceName + "/server", base.getBytes(StandardCharsets.UTF_8),
				ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
		System.out.println("stand-in service " + base + " registered in " + args[1]);
	}
}
