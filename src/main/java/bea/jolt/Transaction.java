package bea.jolt;

/**
 * Base class of the client transactions.
 */
public abstract class Transaction {
}
