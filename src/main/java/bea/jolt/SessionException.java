package bea.jolt;

/**
 * The connection of a Session failed.
 */
public class SessionException extends Exception {

	public SessionException(String message) {
		super(message);
	}
}
