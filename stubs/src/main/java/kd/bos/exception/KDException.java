// Stand-in for the host platform: unchecked platform exception carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.toString(), cause);
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args.clone();
    }
}
