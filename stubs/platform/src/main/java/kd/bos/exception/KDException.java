// Stand-in for the hosting platform's class kd.bos.exception.KDException,
// written for this project (not the platform's code).
package kd.bos.exception;

/**
 * The platform's general unchecked exception.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
