package bea.jolt;

/**
 * A name that a definition does not hold, or holds with another type; the name is the message.
 */
public class DefinitionException extends RuntimeException {

	public DefinitionException(String name) {
		super(name);
	}
}
