/*
 * Serves a TransactionServer on a free loopback port from a daemon thread, then drives
 * JoltTransaction against it. The tests cover suspend, resume and commit, and rollback with joined
 * requests. They also cover commit refused while requests are pending and commit after a timeout.
 * Further tests check how Session pairs replies with recv, a JoOutMsg to JoInMsg round trip, and
 * the waiting order of LockMonitor.
 */
package bea.jolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class JoltTransactionTest {

	private static int port;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = listener.getLocalPort();
		Thread t = new Thread() {
			public void run() {
				try {
					TransactionServer.serve(listener);
				} catch (IOException exc) {
				}
			}
		};
		// The daemon flag keeps the endless accept loop from holding the JVM open after the tests.
		t.setDaemon(true);
		t.start();
	}

	// a message whose reply is not read: its id stands for a pending request
	private static int sendUnread(Session s) throws SessionException {
		// The server has no case for opcode 110 and answers with an error under opcode 111; nobody
		// reads that reply.
		JoOutMsg o = new JoOutMsg(s.getSessionID(), (short) 110);
		return s.send(o.getBuf(), o.getLength());
	}

	private static void assertInvalid(JoltTransaction t) {
		try {
			t.commit();
			fail("the transaction is still valid");
		} catch (TransactionException exc) {
			// A transaction that was ended or invalidated is expected to fail locally with
			// INVALID_TRANS.
			assertEquals(JoltTransaction.INVALID_TRANS, exc.getMessage());
		}
	}

	@Test
	public void suspendBeginsAndResumeAndCommitEndIt() throws Exception {
		Session s = new Session("localhost", port);
		JoltTransaction t = new JoltTransaction(0, s);
		// suspend is called without begin, and the XID is expected to have six ints.
		int[] xid = t.suspend();
		assertEquals(6, xid.length);
		t.resume();
		t.commit();

		// the ended transaction is refused by the server, and the object stays usable
		for (int i = 0; i < 2; i++) {
			try {
				t.commit();
				fail("committed twice");
			} catch (TransactionException exc) {
				assertEquals(2, exc.getErrno());
				assertEquals("no transaction is active", exc.getMessage());
			}
		}
		// A new begin on the same session succeeds only if the commit cleared the server's
		// transaction.
		new JoltTransaction(0, s).begin();
	}

	@Test
	public void rollbackCancelsJoinedRequestsAndInvalidates() throws Exception {
		final Vector cancelled = new Vector();
		// cancel is package-private, so this subclass in bea.jolt can record each id it gets.
		Session s = new Session("localhost", port) {
			void cancel(int msgid) {
				cancelled.addElement(Integer.valueOf(msgid));
				super.cancel(msgid);
			}
		};
		JoltTransaction t = new JoltTransaction(0, s);
		t.begin();
		int msgid = sendUnread(s);
		t.join(new Request(), msgid);
		t.rollback();

		assertEquals(1, cancelled.size());
		assertEquals(Integer.valueOf(msgid), cancelled.elementAt(0));
		// A begin that succeeds proves the rollback reached the server.
		new JoltTransaction(0, s).begin();
		assertInvalid(t);
	}

	@Test
	public void transactionNeverBegunSendsNothing() throws Exception {
		Session s = new Session("localhost", port) {
			// Any send fails here, so a commit or rollback that returns without throwing sent
			// nothing.
			int send(byte[] buf, int len) throws SessionException {
				throw new SessionException("sent");
			}
		};
		JoltTransaction t = new JoltTransaction(0, s);
		t.commit();
		assertInvalid(t);
		t = new JoltTransaction(0, s);
		t.rollback();
		assertInvalid(t);
	}

	@Test
	public void commitIsRefusedWhileRequestsArePending() throws Exception {
		Session s = new Session("localhost", port);
		JoltTransaction t = new JoltTransaction(0, s);
		t.begin();
		Request r = new Request();
		t.join(r, sendUnread(s));
		try {
			t.commit();
			fail("committed with a pending request");
		} catch (TransactionException exc) {
			// Commit fails with errno 1 and the bundle's text while a joined request is still
			// pending.
			assertEquals(1, exc.getErrno());
			assertEquals(Jolt.getString("Pending_requests_exist"), exc.getMessage());
		}
		// Once the request is removed, the same transaction commits.
		t.remove(r);
		t.commit();
	}

	@Test
	public void commitAfterTheTimeoutRollsBack() throws Exception {
		JoltTransaction t = new JoltTransaction(1, new Session("localhost", port));
		t.begin();
		// 1200 ms passes the 1-second deadline, so the server rolls back at commit and reports
		// errno 1.
		Thread.sleep(1200);
		try {
			t.commit();
			fail("committed after the timeout");
		} catch (TransactionException exc) {
			assertEquals(1, exc.getErrno());
		}
		assertInvalid(t);
	}

	@Test
	public void sessionKeepsRepliesForTheirOwnRecv() throws Exception {
		Session s = new Session("localhost", port);
		JoOutMsg begin = new JoOutMsg(s.getSessionID(), (short) 100);
		int first = s.send(begin.getBuf(), begin.getLength());
		int second = sendUnread(s);
		// The reply to first arrives before this one; recv(second) reads it and keeps it by id.
		// recv(first) then takes it from that table without reading the socket.
		assertEquals(111, new JoInMsg(s.recv(second)).getOpCode());
		assertEquals(101, new JoInMsg(s.recv(first)).getOpCode());

		// The port is closed again before connecting, so the connection is refused and the
		// constructor throws SessionException.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try {
			new Session("localhost", closed.getLocalPort());
			fail("connected to a closed port");
		} catch (SessionException exc) {
		}
	}

	@Test
	public void messageParametersRoundTrip() throws Exception {
		JoOutMsg o = new JoOutMsg(7, (short) 106);
		o.add(JMsgParm.PARM_XID, 10);
		// A null string is not written, so REALM is absent and its default comes back.
		o.add(JMsgParm.PARM_REALM, (String) null);
		o.add(JMsgParm.PARM_XID, 11);
		o.add(JMsgParm.PARM_REASON, "why");
		JoInMsg in = new JoInMsg(o.getBuf());

		assertEquals(7, in.getSessionID());
		assertEquals(106, in.getOpCode());
		// XID appears twice, as 10 and then 11; occurrence 1 is 11 and there is no occurrence 2.
		assertTrue(in.locate(JMsgParm.PARM_XID, 1));
		assertEquals(11, in.getInt());
		assertFalse(in.locate(JMsgParm.PARM_XID, 2));
		assertEquals("none", in.getString(JMsgParm.PARM_REALM, "none"));
		assertEquals("why", in.getString(JMsgParm.PARM_REASON, null));
		assertEquals(10, in.getInt(JMsgParm.PARM_XID, 0));
		try {
			in.getInt(JMsgParm.PARM_REASON, 0);
			fail("read a string as an int");
		} catch (IOException exc) {
		}
		try {
			// After the int 7 only one byte is left, and readShort needs two, so EOFException is
			// thrown.
			new JoInMsg(new byte[] { 0, 0, 0, 7, 0 });
			fail("read a short message");
		} catch (IOException exc) {
		}
	}

	@Test
	public void lockWaitsForItsHolder() throws Exception {
		final LockMonitor m = new LockMonitor();
		final Vector order = new Vector();
		m.getExclLock();
		Thread other = new Thread() {
			public void run() {
				m.getExclLock();
				order.addElement("other");
				m.releaseLock();
			}
		};
		other.start();
		// The pause gives the other thread time to block in getExclLock; "holder" is recorded
		// before release, so "other" must come after it.
		Thread.sleep(200);
		order.addElement("holder");
		m.releaseLock();
		other.join();
		assertEquals("[holder, other]", order.toString());
	}
}
