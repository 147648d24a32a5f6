/*
 * Builds three definitions before each test: ADDRESS, then CUSTOMER with up to two ADDRESS
 * occurrences under ADDR and an fml32 NOTE, then service NEWCUST with one CUST and a COUNT of type
 * 1. The tests check that a JoltView32 can only be made for a view32 parameter. They also check
 * how nested views are added, replaced and read back within the count and the maximum, and that
 * nested messages of other kinds or at bad indexes are refused with the parameter name.
 */
package bea.jolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

public class JoltView32Test {

	private JoltDefinition address;
	private JoltDefinition customer;
	private JoltDefinition service;

	@Before
	public void define() {
		address = new JoltDefinition("bt=view32\nname=ADDRESS");
		// bt is in upper case here, yet a view over CUST is still accepted.
		customer = new JoltDefinition("bt=VIEW32\nname=CUSTOMER");
		customer.addParam("ADDR", 7, 2, address);
		customer.addParam("NOTE", 7, 1, new JoltDefinition("bt=fml32"));
		service = new JoltDefinition("name=NEWCUST");
		service.addParam("CUST", 7, 1, customer);
		// COUNT points at a view32 definition but has type 1, and the view over it is refused.
		service.addParam("COUNT", 1, 1, address);
	}

	// i null: addMessage, else setMessageItem
	private void assertRefused(JoltView32 view, String name, Integer i, JoltMessage m) {
		try {
			if (i == null)
				view.addMessage(name, m);
			else
				view.setMessageItem(name, i, m);
			fail("accepted " + name + "[" + i + "]");
		} catch (IllegalMethodException exc) {
			assertEquals(name, exc.getMessage());
		}
	}

	@Test
	public void viewNeedsAView32Parameter() {
		assertEquals("CUSTOMER", new JoltView32(service, "CUST").getDefinition().getProperty("name"));
		String[][] refused = { { "COUNT", "bad type" }, { "NOTE", "bad bt" }, { "NONE", "unknown" } };
		for (int i = 0; i < refused.length; i++) {
			try {
				// COUNT is a parameter of service; NOTE and NONE are looked up on customer.
				new JoltView32(i == 0 ? service : customer, refused[i][0]);
				fail(refused[i][1]);
			} catch (DefinitionException exc) {
				assertEquals(refused[i][0], exc.getMessage());
			}
		}
	}

	@Test
	public void nestedViewsAreHeldAndReadBack() {
		JoltView32 view = new JoltView32(service, "CUST");
		JoltView32 first = new JoltView32(customer, "ADDR");
		// made from another definition object with the same text
		JoltDefinition copy = new JoltDefinition(customer.toString());
		copy.addParam("ADDR", 7, 2, new JoltDefinition(address.toString()));
		JoltView32 second = new JoltView32(copy, "ADDR");
		view.addMessage("ADDR", first);
		view.addMessage("ADDR", second);
		assertSame(first, view.getMessageItem("ADDR", 0));
		assertSame(second, view.getMessageItem("ADDR", 1));
		// setMessage replaces occurrence 0 instead of appending.
		view.setMessage("ADDR", second);
		view.setMessageItem("ADDR", 1, first);
		assertSame(second, view.getMessageItem("ADDR", 0));
		assertSame(first, view.getMessageItem("ADDR", 1));
		// An occurrence past the count gives null instead of throwing.
		assertNull(view.getMessageItem("ADDR", 2));

		// the maximum of ADDR is 2
		assertRefused(view, "ADDR", null, first);
		assertRefused(view, "ADDR", 2, first);
		assertRefused(view, "ADDR", 3, first);
	}

	@Test
	public void nestedMessagesOfOtherKindsAreRefused() {
		JoltView32 view = new JoltView32(service, "CUST");
		// A plain JoltMessage is refused even though its definition is ADDRESS.
		assertRefused(view, "ADDR", null, new JoltMessage(customer, "ADDR"));
		// A CUSTOMER view is refused under ADDR even at an index that exists.
		assertRefused(view, "ADDR", 0, new JoltView32(service, "CUST"));
		assertRefused(view, "NOTE", null, new JoltView32(customer, "ADDR"));
		// an index past the current count, though below the maximum
		assertRefused(view, "ADDR", 1, new JoltView32(customer, "ADDR"));
		assertRefused(view, "ADDR", -2, new JoltView32(customer, "ADDR"));
	}
}
