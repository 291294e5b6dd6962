package common;

/**
 * An error reported to an ad's listener: a code, a message and, where there is one, its cause.
 */
public class AdError {
    public final int code;
    public final String message;
    public final Throwable cause;

    public AdError(int code, String message) {
        this(code, message, null);
    }

    public AdError(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message='" + message + "'" + (cause != null ? ", cause=" + cause : "") + "}";
    }
}
