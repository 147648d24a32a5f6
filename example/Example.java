/*
 * Connects to the server named by the two arguments and runs two transactions on one session, each
 * begun by suspend and then resumed, the first committed and the second rolled back. It then
 * builds a CUSTOMER view32 that nests an ADDRESS view32 under ADDR, reads it back by occurrence,
 * and shows that a nested message of the wrong kind is refused with IllegalMethodException.
 */
import java.util.Arrays;

import bea.jolt.IllegalMethodException;
import bea.jolt.JoltDefinition;
import bea.jolt.JoltMessage;
import bea.jolt.JoltTransaction;
import bea.jolt.JoltView32;
import bea.jolt.Session;
import bea.jolt.TransactionException;

/**
 * Runs two transactions and builds a nested view message:
 * java -cp target/classes:target/test-classes Example HOST PORT
 * It extends JoltTransaction to reach the protected suspend and resume.
 */
public class Example extends JoltTransaction {

	/**
	 * The 0 is the same first argument the transaction tests use as a timeout in seconds.
	 */
	Example(Session s) throws TransactionException {
		super(0, s);
	}

	public static void main(String[] args) throws Exception {
		Session session = new Session(args[0], Integer.parseInt(args[1]));

		Example t = new Example(session);
		// Suspend works on a transaction not yet begun, as the transaction tests expect, and
		// returns a six-int XID.
		int[] xid = t.suspend();
		System.out.println("begun and suspended, XID " + Arrays.toString(xid));
		t.resume();
		t.commit();
		System.out.println("resumed and committed");

		t = new Example(session);
		System.out.println("begun and suspended, XID " + Arrays.toString(t.suspend()));
		t.resume();
		t.rollback();
		System.out.println("resumed and rolled back");

		JoltDefinition address = new JoltDefinition("bt=view32\nname=ADDRESS");
		JoltDefinition customer = new JoltDefinition("bt=view32\nname=CUSTOMER");
		// ADDR may hold up to 2 occurrences, each defined by ADDRESS.
		customer.addParam("ADDR", 7, 2, address);
		JoltDefinition service = new JoltDefinition("name=NEWCUST");
		service.addParam("CUST", 7, 1, customer);

		JoltView32 view = new JoltView32(service, "CUST");
		view.addMessage("ADDR", new JoltView32(customer, "ADDR"));
		JoltMessage nested = view.getMessageItem("ADDR", 0);
		System.out.println("read back: ADDR[0] of the " + view.getDefinition().getProperty("name")
				+ " view32 is an " + nested.getDefinition().getProperty("name") + " view32");
		try {
			// This would be occurrence 1, still below the maximum of 2, so the refusal rests on
			// the message being a CUSTOMER view rather than an ADDRESS one.
			view.addMessage("ADDR", new JoltView32(service, "CUST"));
		} catch (IllegalMethodException exc) {
			System.out.println("refused: a CUSTOMER view32 as ADDR: " + exc);
		}
	}
}
