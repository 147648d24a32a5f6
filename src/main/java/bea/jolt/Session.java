package bea.jolt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A TCP connection to the transaction server. The server's first int is the session ID. Each
 * frame in either direction is the message id, the length and the message bytes.
 */
public class Session {

	private Socket s_socket;
	private DataInputStream s_in;
	private DataOutputStream s_out;
	private int s_sessionID;
	private int s_msgid = 0;
	private LockMonitor s_monitor = new LockMonitor();
	// replies read ahead of their own recv, and the ids whose replies are dropped
	private Hashtable s_replies = new Hashtable();
	private Hashtable s_cancelled = new Hashtable();

	public Session(String host, int port) throws SessionException {
		try {
			s_socket = new Socket(host, port);
			s_in = new DataInputStream(new BufferedInputStream(s_socket.getInputStream()));
			s_out = new DataOutputStream(new BufferedOutputStream(s_socket.getOutputStream()));
			s_sessionID = s_in.readInt();
		} catch (IOException exc) {
			throw new SessionException(exc.toString());
		}
	}

	public int getSessionID() {
		return s_sessionID;
	}

	LockMonitor getMonitor() {
		return s_monitor;
	}

	/**
	 * Sends len bytes of buf as one frame and returns its message id.
	 */
	int send(byte[] buf, int len) throws SessionException {
		synchronized (s_out) {
			try {
				s_out.writeInt(++s_msgid);
				s_out.writeInt(len);
				s_out.write(buf, 0, len);
				s_out.flush();
			} catch (IOException exc) {
				throw new SessionException(exc.toString());
			}
			return s_msgid;
		}
	}

	/**
	 * Returns the body of the reply to msgid, keeping the replies to other ids that come first.
	 */
	synchronized byte[] recv(int msgid) throws SessionException {
		Integer key = Integer.valueOf(msgid);

		try {
			while (!s_replies.containsKey(key)) {
				Integer id = Integer.valueOf(s_in.readInt());
				byte[] body = new byte[s_in.readInt()];
				s_in.readFully(body);
				if (s_cancelled.remove(id) == null)
					s_replies.put(id, body);
			}
		} catch (IOException exc) {
			throw new SessionException(exc.toString());
		}
		return (byte[]) s_replies.remove(key);
	}

	/**
	 * Drops the reply to msgid, whether it has arrived already or comes later.
	 */
	synchronized void cancel(int msgid) {
		Integer key = Integer.valueOf(msgid);

		if (s_replies.remove(key) == null)
			s_cancelled.put(key, key);
	}
}
