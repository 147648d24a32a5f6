package bea.jolt;

/**
 * Parameter numbers of the messages exchanged with the server.
 */
public class JMsgParm {
	public static final int PARM_TIMEOUT = 1;
	public static final int PARM_PRINCIPALNAME = 2;
	public static final int PARM_REALM = 3;
	public static final int PARM_XID = 4;
	public static final int PARM_ERRNO = 5;
	public static final int PARM_REASON = 6;
}
