package bea.jolt;

/**
 * A transaction call that failed, with the server's errno (0 when none was given).
 */
public class TransactionException extends Exception {

	private int t_errno;

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(int errno, Transaction t, String message, Exception cause) {
		super(message, cause);
		t_errno = errno;
	}

	public int getErrno() {
		return t_errno;
	}
}
