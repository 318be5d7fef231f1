/*
 * The README's example: what a caller of the library does.
 * Arguments: registry (ZooKeeper connect string), service name, fallback base uri.
 */

import ebf.servicefactory.stub.impl.JsonServiceStub;
import ebf.servicefactory.stub.models.Credential;

public class Example {
	static class Order {
		String item;
		int amount;
		Order(String item, int amount) {
			this.item = item;
			this.amount = amount;
		}
	}

	static class Reply {
		String operation;
		String server;
		String username;
		Order request;
	}

	public static void main(String[] args) throws Exception {
		JsonServiceStub stub = new JsonServiceStub(args[0], args[1], args[2]);
		// The name and password go out as the username and password request headers on the sends
		// below, as JsonServiceStubTest checks.
		stub.setCredential(new Credential("alice", "secret"));
		for (int i = 1; i <= 3; i++) {
			// The Order is posted as JSON, and Reply's fields are filled from the reply's JSON
			// keys of the same names; unmatched keys are left out.
			Reply reply = stub.send("create", new Order("book", i), Reply.class);
			System.out.println(reply.operation + " " + reply.request.item + " x" + reply.request.amount
					+ " by " + reply.username + " answered by " + reply.server);
		}
		// The string overload posts the text unchanged and returns the reply text without parsing
		// it.
		System.out.println("raw reply: " + stub.send("cancel", "{\"item\":\"book\"}"));
		try {
			// A reply carrying systemData makes send throw, so this line is expected to reach the
			// catch below.
			stub.send("create", "this is not JSON");
		} catch (Exception e) {
			System.out.println("error reply: " + e.getMessage());
		}
	}
}
