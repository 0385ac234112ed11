/*
 * Stand-in for the atd host SDK (atd.core.ProviderException), which no registry serves: why a
 * reader gave no value, as an error code. Only the members the readers and their host use. See the
 * README's list of stand-ins.
 */
package atd.core;

public class ProviderException extends Exception {

    public enum ErrorCode {
        PERMISSION_NOT_GRANTED,
        UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED
    }

    private final ErrorCode mErrorCode;

    public ProviderException(ErrorCode errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }
}
