package bea.jolt;

/**
 * A call that the parameter name does not allow; the name is the message.
 */
public class IllegalMethodException extends RuntimeException {

	public IllegalMethodException(String name) {
		super(name);
	}
}
