package milerix.tools.ExceptionHandling;

/**
 * Stand-in for the maker's library, which can't be had here: the unchecked exception the driver
 * throws and wraps.
 */
public class IWException extends RuntimeException {

    public IWException(String message) {
        super(message);
    }

    public IWException(Throwable cause) {
        super(cause);
    }

    public IWException(String message, Throwable cause) {
        super(message, cause);
    }
}
