/*
 * Integration tests that start an embedded ZooKeeper server once for the class. A separate
 * provider client registers each server's base url as a sequential child of /serviceName. The
 * tests check four things. Calls alternate over the registered servers, and a server registered
 * later is picked up. Picks stay within the list while another thread reloads it. A fallback base
 * uri is used when the service is unregistered or the registry is unreachable. The round-robin and
 * random balancers stay inside the list and give null for an empty one.
 */
package ebf.servicefactory.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ebf.servicefactory.stub.impl.JsonServiceStub;
import ebf.servicefactory.stub.impl.loadbalance.RandomLoadBalanceImpl;
import ebf.servicefactory.stub.impl.loadbalance.RoundRobinLoadBalanceImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegistryTest {
	private static ServerCnxnFactory factory;
	private static String registry;
	private static ZooKeeper provider;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 picks a free loopback port; 60 caps the connections accepted per client address.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
		// One temp directory holds both snapshots and the transaction log; 2000 is the tick time
		// in milliseconds.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		registry = "127.0.0.1:" + factory.getLocalPort();
		// The watcher ignores all events; this client only writes registrations.
		provider = new ZooKeeper(registry, 30000, event -> { });
	}

	@AfterClass
	public static void stopZooKeeper() throws Exception {
		provider.close();
		factory.shutdown();
	}

	/** Registers a server as a service provider would: a child of /serviceName holding its base url. */
	private static void register(String serviceName, String baseUrl) throws Exception {
		// The parent node is created only on the first registration of a name; later calls add
		// children only.
		if (provider.exists("/" + serviceName, false) == null) {
			provider.create("/" + serviceName, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}
		// The sequential suffix makes each registration of the same name a distinct child, and
		// PERSISTENT keeps it after the provider client closes.
		provider.create("/" + serviceName + "/server", baseUrl.getBytes("UTF-8"),
				ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
	}

	@Test
	public void stubReachesRegisteredServersInTurnAndFollowsTheRegistry() throws Exception {
		RecordingServer a = new RecordingServer(), b = new RecordingServer(), c = new RecordingServer();
		try {
			register("order", a.base("order"));
			register("order", b.base("order"));
			JsonServiceStub stub = new JsonServiceStub(registry, "order");
			for (int i = 0; i < 4; i++) {
				// Four calls over two servers; the assertions expect two each, that is, strict
				// alternation.
				stub.send("create", "{}");
			}
			assertEquals(2, a.count);
			assertEquals(2, b.count);

			register("order", c.base("order"));
			// The stub sees c only after the registry change reaches it, so the loop polls up to
			// 50 times at 100 ms each, about five seconds, and stops at c's first request.
			for (int i = 0; i < 50 && c.count == 0; i++) {
				Thread.sleep(100);
				stub.send("create", "{}");
			}
			assertEquals(1, c.count);
		} finally {
			a.stop();
			b.stop();
			c.stop();
		}
	}

	@Test
	public void serverIsPickedWhileTheWatchRefreshesTheList() throws Exception {
		register("stock", "http://a/stock");
		register("stock", "http://b/stock");
		final JsonServiceStub stub = new JsonServiceStub(registry, "stock");
		stub.getBaseUri();
		Thread watch = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				// This thread keeps calling getUrls while the main thread keeps picking, and every
				// pick must still be one of the two registered urls.
				stub.getConsumer().getUrls();
			}
		});
		watch.start();
		while (watch.isAlive()) {
			assertTrue(Arrays.asList("http://a/stock", "http://b/stock").contains(stub.getBaseUri()));
		}
	}

	@Test
	public void fallsBackToBaseUriWithoutRegistration() throws Exception {
		// Binding to port 0 and closing the socket leaves a loopback port with nothing listening,
		// which serves as an unreachable registry.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String closedRegistry = "127.0.0.1:" + socket.getLocalPort();
		socket.close();

		// The registry is reachable but has no /unknown node, so the fallback is used; the next
		// line covers an unreachable registry.
		assertEquals("http://fallback/unknown", new JsonServiceStub(registry, "unknown", "http://fallback/unknown").getBaseUri());
		assertEquals("http://fallback/order", new JsonServiceStub(closedRegistry, "order", "http://fallback/order").getBaseUri());
		try {
			// With neither a registered server nor a fallback, getBaseUri must throw.
			new JsonServiceStub(registry, "unknown").getBaseUri();
			fail("no server address, yet no exception");
		} catch (Exception expected) {
		}
	}

	@Test
	public void baseUriListIsTrimmedAndTakenInTurn() throws Exception {
		// Spaces around entries are trimmed and the duplicate a is kept, so picks run a, b, a.
		JsonServiceStub stub = new JsonServiceStub(" a , b,a");
		assertEquals("a", stub.getBaseUri());
		assertEquals("b", stub.getBaseUri());
		assertEquals("a", stub.getBaseUri());
	}

	@Test
	public void loadBalancersPickInsideTheList() throws Exception {
		RoundRobinLoadBalanceImpl roundRobin = new RoundRobinLoadBalanceImpl();
		ArrayList<String> longer = new ArrayList<String>(Arrays.asList("a", "b", "c", "d", "e"));
		// Four picks leave the position at 4; on a three-item list the test expects 4 mod 3 = 1,
		// giving b, rather than an index past the end.
		for (int i = 0; i < 4; i++) {
			roundRobin.selected(longer);
		}
		assertEquals("b", roundRobin.selected(new ArrayList<String>(Arrays.asList("a", "b", "c"))));
		// An empty list gives null rather than throwing.
		assertNull(roundRobin.selected(new ArrayList<String>()));

		JsonServiceStub stub = new JsonServiceStub("x,y");
		// The balancer can be swapped after construction; random picks must still come from x and
		// y.
		stub.setLoadBalance(new RandomLoadBalanceImpl());
		for (int i = 0; i < 10; i++) {
			assertTrue(Arrays.asList("x", "y").contains(stub.getBaseUri()));
		}
		assertNull(new RandomLoadBalanceImpl().selected(new ArrayList<String>()));
	}
}
