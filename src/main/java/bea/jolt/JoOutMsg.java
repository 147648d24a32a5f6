package bea.jolt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An outgoing message: the session ID, the opcode, then each parameter as its number, a kind byte
 * (0 int, 1 string) and its value. A parameter may be added more than once.
 */
public class JoOutMsg {

	private ByteArrayOutputStream o_bytes = new ByteArrayOutputStream();
	private DataOutputStream o_out = new DataOutputStream(o_bytes);

	public JoOutMsg(int sessionID, short opCode) {
		try {
			o_out.writeInt(sessionID);
			o_out.writeShort(opCode);
		} catch (IOException exc) {
			// a ByteArrayOutputStream does not fail
		}
	}

	public void add(int parm, int value) {
		try {
			o_out.writeInt(parm);
			o_out.writeByte(0);
			o_out.writeInt(value);
		} catch (IOException exc) {
		}
	}

	/**
	 * A null value is not sent.
	 */
	public void add(int parm, String value) {
		if (value == null)
			return;
		try {
			o_out.writeInt(parm);
			o_out.writeByte(1);
			o_out.writeUTF(value);
		} catch (IOException exc) {
		}
	}

	public byte[] getBuf() {
		return o_bytes.toByteArray();
	}

	public int getLength() {
		return o_bytes.size();
	}
}
