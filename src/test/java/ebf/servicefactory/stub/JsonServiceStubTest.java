/*
 * JsonServiceStub tests against a RecordingServer that is created before each test and stopped
 * after it. They check four things. A typed send posts JSON to <base>/<operation>.json and parses
 * the reply into a class. A string send passes text both ways unchanged. A credential fills the
 * username and password headers but leaves a preset header alone. A systemData reply, or a status
 * outside 2xx, makes send throw.
 */
package ebf.servicefactory.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ebf.servicefactory.stub.impl.JsonServiceStub;
import ebf.servicefactory.stub.models.Credential;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JsonServiceStubTest {
	static class Order {
		String item;
		int amount;
		Order(String item, int amount) {
			this.item = item;
			this.amount = amount;
		}
	}

	static class Reply {
		int id;
		String state;
	}

	private RecordingServer server;
	private JsonServiceStub stub;

	@Before
	public void start() throws Exception {
		server = new RecordingServer();
		// A single base uri with no registry, so each call in these tests goes to this server.
		stub = new JsonServiceStub(server.base("order"));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void typedCallPostsJsonToOperationAndParsesReply() throws Exception {
		server.reply = "{\"id\":7,\"state\":\"新建\"}";
		Reply reply = stub.send("create", new Order("book", 2), Reply.class);
		assertEquals(7, reply.id);
		assertEquals("新建", reply.state);
		assertEquals("/order/create.json", server.path);
		// The expected body has fields in declaration order with the int unquoted, matching
		// Order's field types.
		assertEquals("{\"item\":\"book\",\"amount\":2}", server.body);
	}

	@Test
	public void rawCallPostsStringAsIsAndReturnsReplyText() throws Exception {
		server.reply = "{\"id\":8}";
		assertEquals("{\"id\":8}", stub.send("create", "{\"item\":\"pen\"}"));
		assertEquals("/order/create.json", server.path);
		assertEquals("{\"item\":\"pen\"}", server.body);
	}

	@Test
	public void credentialFillsHeadersAndPresetHeaderWins() throws Exception {
		stub.setCredential(new Credential("alice", "secret"));
		stub.send("create", "{}");
		// Headers.getFirst looks up names without regard to case, so these checks hold however the
		// client capitalises them.
		assertEquals("alice", server.headers.getFirst("username"));
		assertEquals("secret", server.headers.getFirst("password"));

		JsonServiceStub preset = new JsonServiceStub(server.base("order"));
		// The username is placed in the header map before the credential is set; the assertions
		// below expect it to stay, while the password still comes from the credential.
		preset.getHeader().put("username", "bob");
		preset.setCredential(new Credential("alice", "secret"));
		preset.send("create", new Order("pen", 1), Reply.class);
		assertEquals("bob", server.headers.getFirst("username"));
		assertEquals("secret", server.headers.getFirst("password"));
	}

	@Test
	public void systemDataReplyAndErrorStatusThrow() throws Exception {
		server.reply = "{\"systemData\":{\"message\":\"bad request\"}}";
		assertThrows(() -> stub.send("create", new Order("book", 2), Reply.class));
		assertThrows(() -> stub.send("create", "{}"));
		// Even a reply that is not JSON is expected to throw once it contains systemData.
		server.reply = "<systemData>bad request</systemData>";
		assertThrows(() -> stub.send("create", "{}"));

		server.reply = "{}";
		// With a 500 status the send must throw, even though the body is empty JSON.
		server.status = 500;
		assertThrows(() -> stub.send("create", "{}"));
	}

	/**
	 * Passes when the call throws any Exception; a normal return fails the test.
	 */
	static void assertThrows(Callable<?> call) {
		try {
			call.call();
		} catch (Exception expected) {
			return;
		}
		fail("no exception");
	}
}
