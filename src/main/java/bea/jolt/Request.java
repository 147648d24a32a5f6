package bea.jolt;

/**
 * A request sent on a Session; a transaction keeps the message ids of its pending requests under it.
 */
public class Request {
}
