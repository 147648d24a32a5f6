package bea.jolt;

/**
 * The metadata of a message.
 */
public interface Definition {
}
