/*
 * Parses a buffer in the constructor: an int session ID, a short opcode, then parameters until the
 * bytes run out, each a parameter number, a kind byte and an int or UTF string value. Numbers and
 * values go into two parallel vectors. locate picks an occurrence and leaves it as the current
 * value for getInt(); the two-argument getters locate the first occurrence themselves.
 */
package bea.jolt;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An incoming message in the form JoOutMsg writes. A short or malformed buffer throws IOException.
 */
public class JoInMsg {

	private int i_sessionID;
	private short i_opCode;
	private Vector i_parms = new Vector();
	private Vector i_values = new Vector();
	/**
	 * Stays null until a locate succeeds, so getInt() called before then throws.
	 */
	private Object i_located = null;

	public JoInMsg(byte[] buf) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));

		i_sessionID = in.readInt();
		i_opCode = in.readShort();
		// ByteArrayInputStream reports the bytes left; a value cut short makes a read throw
		// EOFException.
		while (in.available() > 0) {
			i_parms.addElement(Integer.valueOf(in.readInt()));
			byte kind = in.readByte();
			if (kind == 0)
				i_values.addElement(Integer.valueOf(in.readInt()));
			else if (kind == 1)
				i_values.addElement(in.readUTF());
			else
				throw new IOException("unknown parameter kind " + kind);
		}
	}

	public int getSessionID() {
		return i_sessionID;
	}

	public short getOpCode() {
		return i_opCode;
	}

	/**
	 * Positions on the given occurrence (from 0) of parm; false when there is none.
	 */
	public boolean locate(int parm, int occurrence) {
		for (int i = 0; i < i_parms.size(); i++) {
			// Thanks to &&, occurrence counts down only on matches. With parms [4, 3, 4],
			// locate(4, 1) skips index 0 (1 becomes 0) and stops at index 2.
			if (((Integer) i_parms.elementAt(i)).intValue() == parm && occurrence-- == 0) {
				i_located = i_values.elementAt(i);
				return true;
			}
		}
		return false;
	}

	public int getInt() throws IOException {
		if (!(i_located instanceof Integer))
			throw new IOException("the located parameter is not an int");
		return ((Integer) i_located).intValue();
	}

	public int getInt(int parm, int dflt) throws IOException {
		// Reads only the first occurrence; if that value is a string, getInt() throws.
		return locate(parm, 0) ? getInt() : dflt;
	}

	public String getString(int parm, String dflt) throws IOException {
		if (!locate(parm, 0))
			return dflt;
		if (!(i_located instanceof String))
			throw new IOException("parameter " + parm + " is not a string");
		return (String) i_located;
	}
}
