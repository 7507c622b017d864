package matrix.util;

/**
 * Stand-in for the kernel's MatrixException: the error that a kernel call throws.
 */
public class MatrixException extends Exception {

	public MatrixException(String message) {
		super(message);
	}
}
