/*
 * Drives one remote transaction over a Session. Each operation builds a request carrying the
 * session ID and an opcode, sends it and waits for the reply to that message id. validateMsg then
 * turns a wrong session, a wrong opcode or a nonzero error number into a TransactionException.
 * Begin is deferred: t_started stays false until begin runs, which suspend triggers on demand, and
 * commit or rollback before that only drop the session. Requests joined to the transaction are
 * tracked by message id; commit refuses while any are pending and rollback cancels them. After
 * commit or rollback the session is null, so later calls throw.
 */
package bea.jolt;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class JoltTransaction extends Transaction {

	static final String PROTOCOL_ERROR = Jolt.getString("Protocol_Error");
	static final String INVALID_TRANS = Jolt.getString("Invalid_Transaction_Object");

	/**
	 * Null once the transaction has ended; every public operation checks it first.
	 */
	private Session t_session;
	private int t_timeout;
	/**
	 * Six-int XID held between suspend and resume; every decode clears it, and suspend requires it
	 * to be null.
	 */
	private int[] t_xid;
	/**
	 * Maps each joined Request to its Integer message id, which cancelRequest uses to cancel it.
	 */
	private Hashtable t_hash;
	private boolean t_started;

	private String t_principal = null;
	private String t_realm = null;
	JoltTrace itrace = null;

	public JoltTransaction(int timeout, Session s) throws TransactionException {
	    this(timeout, s, null, null);
	}

	/**
	 * Principal and realm may be null; they are sent with every request this object makes.
	 */
	public JoltTransaction(int timeout, Session s, String p, String r) throws TransactionException  {
		t_xid = null;
		t_started = false;

		t_timeout = timeout;
		t_session = s;
		t_hash = new Hashtable();
		if( p != null )
		   t_principal = new String(p);
		if( r != null )
		   t_realm = new String(r);
		itrace = new JoltTrace();
	}



	/**
	 * Takes an XID from suspend and resumes it at once, so the object is active on return or the
	 * constructor throws.
	 */
	private JoltTransaction(int[] xid, Session s)
			throws TransactionException {
		// wrap an already started transaction and resume it
		t_xid = xid;
		t_started = true;
		t_session = s;
		t_hash = new Hashtable();
		itrace = new JoltTrace();
		resume();
	}

	public Session getSession() {
		return t_session;
	}

	public synchronized void commit() throws TransactionException {
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltTransaction.commit");
		if (t_session == null) {
			throw new TransactionException(INVALID_TRANS);
		} else if (!t_hash.isEmpty()) {
			// Commit is refused while joined requests have not been removed; this check runs
			// before the lock is taken.
			throw new TransactionException(
					1, this, Jolt.getString("Pending_requests_exist"), null);
		} else if (!t_started) {
			// no transaction was begun, just release the session
			t_session = null;
			return;
		} else {
			// The session's exclusive lock is held for the whole send and receive and released in
			// finally on every path.
			LockMonitor m = t_session.getMonitor();

			m.getExclLock();
			try {
				JoOutMsg o = encodeCOMMIT();
				int msgid = t_session.send(o.getBuf(), o.getLength());
				byte[] response = t_session.recv(msgid);

				decodeCOMMIT(new JoInMsg(response));

				itrace.doTrace(this.itrace.tr_atmi, "} JoltTransaction.commit");
				return;
			} catch (TransactionException exc) {
				// Error number 1 in the reply ends the transaction: pending requests are cancelled
				// and the session is dropped. Other error numbers leave both in place.
				if (exc.getErrno() == 1) {
					cancelRequest();
					t_session = null;
				}
				throw exc;
			} catch (SessionException exc) {
				throw new TransactionException(exc.getMessage());
			} catch (IOException exc) {
				throw new TransactionException(exc.toString());
			} finally {
				m.releaseLock();
			}
		}
	}


	/**
	 * Unlike commit, this runs without the session lock. The finally block cancels pending
	 * requests and drops the session whether or not the reply succeeds, so even a failed rollback
	 * ends the object.
	 */
	public synchronized void rollback() throws TransactionException {
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltTransaction.rollback");
		if (t_session == null) {
			throw new TransactionException(INVALID_TRANS);
		} else if (!t_started) {
			// no transaction was begun, just release the session
			t_session = null;
			return;
		}

		try {
			JoOutMsg o = encodeROLLBACK();
			int msgid = t_session.send(o.getBuf(), o.getLength());
			byte[] response = t_session.recv(msgid);

			decodeROLLBACK(new JoInMsg(response));

			itrace.doTrace(this.itrace.tr_atmi, "} JoltTransaction.rollback");
			return;
		} catch (SessionException exc) {
			throw new TransactionException(exc.getMessage());
		} catch (IOException exc) {
			throw new TransactionException(exc.toString());
		} finally {
			cancelRequest();
			t_session = null;
		}

	}

	/**
	 * Requires a session and no XID already held, so a second suspend without a resume throws. An
	 * unstarted transaction is begun first so there is something to suspend, and the six returned
	 * ints are kept in t_xid for resume.
	 */
	protected synchronized int[] suspend() throws TransactionException {
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltTransaction.suspend");
		if (t_session != null && t_xid == null) {
			if (!t_started)
				begin();

			try {
				JoOutMsg o = encodeSUSPEND();
				int msgid = t_session.send(o.getBuf(), o.getLength());
				byte[] response = t_session.recv(msgid);

				t_xid = decodeSUSPEND(new JoInMsg(response));
				itrace.doTrace(this.itrace.tr_atmi, "} JoltTransaction.suspend");
				return t_xid;
			} catch (SessionException exc) {
				throw new TransactionException(exc.getMessage());
			} catch (IOException exc) {
				throw new TransactionException(exc.toString());
			}
		} else {
			throw new TransactionException(INVALID_TRANS);
		}
	}

	/**
	 * Sends the held XID, which decodeRESUME then clears, so a second resume without a suspend in
	 * between throws.
	 */
	protected synchronized void resume() throws TransactionException {
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltTransaction.resume");
		if (t_session != null && t_xid != null) {
			try {
				JoOutMsg o = encodeRESUME();
				int msgid = t_session.send(o.getBuf(), o.getLength());
				byte[] response = t_session.recv(msgid);

				decodeRESUME(new JoInMsg(response));
				itrace.doTrace(this.itrace.tr_atmi, "} JoltTransaction.resume");
				return;
			} catch (SessionException exc) {
				throw new TransactionException(exc.getMessage());
			} catch (IOException exc) {
				throw new TransactionException(exc.toString());
			}
		} else {
			throw new TransactionException(INVALID_TRANS);
		}
	}

	synchronized void begin() throws TransactionException {
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltTransaction.begin");
		if( t_session == null ) {
			throw new TransactionException(INVALID_TRANS);
		} else if( !t_started ) {
			try {
				// Marked before the request is sent, so later calls skip the send whatever this
				// one's outcome.
				t_started = true;
				JoOutMsg o = encodeBEGIN();
				int msgid = t_session.send(o.getBuf(), o.getLength());
				byte[] response = t_session.recv(msgid);
				decodeBEGIN(new JoInMsg(response));
				itrace.doTrace(this.itrace.tr_atmi, "} JoltTransaction.begin");
			} catch (SessionException exc) {
				throw new TransactionException(0, null, exc.getMessage(), exc);
			} catch (IOException exc) {
				throw new TransactionException(0, null, exc.getMessage(), exc);
			}
		}
	}

	int[] getTransactionID() {
		return t_xid;
	}

	int getTimeOut() {
		return t_timeout;
	}

	/**
	 * A second join of the same Request replaces its message id.
	 */
	synchronized void join(Request jr, int msgId) {
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltTransaction.join(msgid "+msgId+")");
		t_hash.put(jr, new Integer(msgId));
		itrace.doTrace(this.itrace.tr_atmi, "} JoltTransaction.join");
	}

	synchronized void remove(Request jr) {
		itrace.doTrace(this.itrace.tr_atmi, "{ JoltTransaction.remove");
		t_hash.remove(jr);
		itrace.doTrace(this.itrace.tr_atmi, "} JoltTransaction.remove");
	}

	/**
	 * Cancels each pending message id on the session, then empties the map.
	 */
	private void cancelRequest() {
		// cancel every pending request joined to this transaction by its message id
		if( !t_hash.isEmpty() ) {
			for( Enumeration e = t_hash.elements(); e.hasMoreElements(); ) {
				t_session.cancel(((Integer) e.nextElement()).intValue());
			}
			t_hash.clear();
		}
	}

	private JoOutMsg encodeBEGIN() {

		JoOutMsg ojom = new JoOutMsg(t_session.getSessionID(),
				(short) 100);

		// Only begin sends the timeout; every request sends principal and realm.
		ojom.add(JMsgParm.PARM_TIMEOUT, t_timeout);
		ojom.add(JMsgParm.PARM_PRINCIPALNAME, t_principal);
		ojom.add(JMsgParm.PARM_REALM, t_realm);

		return ojom;
	}


	/**
	 * Each decode passes the reply opcode its request expects, one above the request's own: 100
	 * expects 101, 102 expects 103, and so on.
	 */
	private void decodeBEGIN(JoInMsg jim) throws TransactionException {

		validateMsg(jim, (short) 101);
		t_xid = null;
	}


	private JoOutMsg encodeCOMMIT() {

		JoOutMsg ojom = new JoOutMsg(t_session.getSessionID(),
				(short) 102);
		ojom.add(JMsgParm.PARM_PRINCIPALNAME, t_principal);
		ojom.add(JMsgParm.PARM_REALM, t_realm);

		return ojom;
	}

	private void decodeCOMMIT(JoInMsg jim) throws TransactionException {

		validateMsg(jim, (short) 103);
		t_xid = null;
	}

	private JoOutMsg encodeROLLBACK() {

		JoOutMsg ojom = new JoOutMsg(t_session.getSessionID(),
				(short) 104);
		ojom.add(JMsgParm.PARM_PRINCIPALNAME, t_principal);
		ojom.add(JMsgParm.PARM_REALM, t_realm);

		return ojom;
	}

	private void decodeROLLBACK(JoInMsg jim)
			throws TransactionException {

		validateMsg(jim, (short) 105);
		t_xid = null;
	}

	private JoOutMsg encodeSUSPEND() {

		JoOutMsg ojom = new JoOutMsg(t_session.getSessionID(),
				(short) 106);
		ojom.add(JMsgParm.PARM_PRINCIPALNAME, t_principal);
		ojom.add(JMsgParm.PARM_REALM, t_realm);

		return ojom;
	}

	private int[] decodeSUSPEND(JoInMsg jim) throws TransactionException {

		int[] ret = null;
		int i;

		validateMsg(jim, (short) 107);

		try {
			// the XID is a fixed size of 6 ints
			ret = new int[6];

			// The XID is read as six occurrences of PARM_XID, indexes 0 to 5; a missing one is a
			// protocol error.
			for (i = 0; i < 6; i++) {
				if (jim.locate(JMsgParm.PARM_XID, i) == false)
					throw new TransactionException(PROTOCOL_ERROR);
				ret[i] = jim.getInt();
			}
			return ret;
		}
		catch (IOException ioexc) {
			throw new TransactionException(PROTOCOL_ERROR);
		}
	}

	private JoOutMsg encodeRESUME() {

		JoOutMsg ojom = new JoOutMsg(t_session.getSessionID(),
				(short) 108);
		int i;

		// Writes the six held ints in order; t_xid must be non-null, which resume checks before
		// calling this.
		for (i = 0; i < 6; i++)
			ojom.add(JMsgParm.PARM_XID, t_xid[i]);
		ojom.add(JMsgParm.PARM_PRINCIPALNAME, t_principal);
		ojom.add(JMsgParm.PARM_REALM, t_realm);

		return ojom;
	}

	private void decodeRESUME(JoInMsg jim)
			throws TransactionException {

		validateMsg(jim, (short) 109);
		t_xid = null;
	}

	/**
	 * Checks that the reply belongs to this session and carries opcode mc. It then throws with the
	 * reply's error number and reason when PARM_ERRNO is nonzero, passing PROTOCOL_ERROR as the
	 * reason's default.
	 */
	private void validateMsg(JoInMsg jim, short mc)
			throws TransactionException {

		int errno;

		try {
			if (jim.getSessionID() != t_session.getSessionID()
					|| jim.getOpCode() != mc)
				throw new TransactionException(PROTOCOL_ERROR);

			if ((errno = jim.getInt(JMsgParm.PARM_ERRNO, 0)) != 0) {
				throw new TransactionException(errno, this,
						jim.getString(JMsgParm.PARM_REASON, PROTOCOL_ERROR), null);
			}
		} catch (IOException exc) {
			throw new TransactionException(PROTOCOL_ERROR);
		}
	}

}
