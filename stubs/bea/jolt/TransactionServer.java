package bea.jolt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;

/**
 * A stand-in for the transaction server, for the example and the tests. It listens on the loopback
 * only, gives each connection a new session ID and keeps the transaction of each session: begin
 * (100), commit (102), rollback (104), suspend (106) and resume (108), each answered with the
 * request's session ID and its opcode + 1. An error is PARM_ERRNO 2 with a PARM_REASON.
 */
public class TransactionServer implements Runnable {

	// suspended transactions by XID, open to every session; a transaction is its deadline in ms (0: none)
	private static Hashtable t_suspended = new Hashtable();
	private static int t_sessions = 0;
	private static Random t_random = new Random();

	private Socket t_socket;
	private int t_sessionID;
	private Long t_current = null;

	TransactionServer(Socket s, int sessionID) {
		t_socket = s;
		t_sessionID = sessionID;
	}

	public static void main(String[] args) throws IOException {
		ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("TransactionServer listening on port " + listener.getLocalPort());
		serve(listener);
	}

	static void serve(ServerSocket listener) throws IOException {
		while (true) {
			Socket s = listener.accept();
			new Thread(new TransactionServer(s, ++t_sessions)).start();
		}
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(t_socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(t_socket.getOutputStream()));
			out.writeInt(t_sessionID);
			out.flush();
			while (true) {
				int msgid = in.readInt();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);

				JoInMsg req = new JoInMsg(body);
				JoOutMsg rep = new JoOutMsg(req.getSessionID(), (short) (req.getOpCode() + 1));
				String error = answer(req, rep);
				if (error != null) {
					rep.add(JMsgParm.PARM_ERRNO, 2);
					rep.add(JMsgParm.PARM_REASON, error);
				}
				out.writeInt(msgid);
				out.writeInt(rep.getLength());
				out.write(rep.getBuf(), 0, rep.getLength());
				out.flush();
			}
		} catch (IOException exc) {
			// the client closed its connection
		} finally {
			try {
				t_socket.close();
			} catch (IOException exc) {
			}
		}
	}

	// Carries out the request, adding the reply's parameters to rep; returns an error text or null.
	private String answer(JoInMsg req, JoOutMsg rep) throws IOException {
		int i;

		switch (req.getOpCode()) {
		case 100:
			if (t_current != null)
				return "a transaction is already active";
			int timeout = req.getInt(JMsgParm.PARM_TIMEOUT, 0);
			t_current = Long.valueOf(timeout == 0 ? 0 : System.currentTimeMillis() + timeout * 1000L);
			return null;
		case 102:
		case 104:
			if (t_current == null)
				return "no transaction is active";
			long deadline = t_current.longValue();
			t_current = null;
			if (req.getOpCode() == 102 && deadline != 0 && System.currentTimeMillis() > deadline) {
				rep.add(JMsgParm.PARM_ERRNO, 1);
				rep.add(JMsgParm.PARM_REASON, "the transaction timed out and was rolled back");
			}
			return null;
		case 106:
			if (t_current == null)
				return "no transaction is active";
			int[] xid = new int[6];
			synchronized (t_suspended) {
				do {
					for (i = 0; i < 6; i++)
						xid[i] = t_random.nextInt();
				} while (t_suspended.containsKey(key(xid)));
				t_suspended.put(key(xid), t_current);
			}
			t_current = null;
			for (i = 0; i < 6; i++)
				rep.add(JMsgParm.PARM_XID, xid[i]);
			return null;
		case 108:
			int[] named = new int[6];
			for (i = 0; i < 6; i++) {
				if (!req.locate(JMsgParm.PARM_XID, i))
					return "the XID is incomplete";
				named[i] = req.getInt();
			}
			Long tx = (Long) t_suspended.remove(key(named));
			if (tx == null)
				return "no transaction is suspended under this XID";
			t_current = tx;
			return null;
		default:
			return "unknown opcode " + req.getOpCode();
		}
	}

	private static String key(int[] xid) {
		String s = "";
		for (int i = 0; i < 6; i++)
			s += xid[i] + ".";
		return s;
	}
}
