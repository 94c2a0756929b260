/*
 * Unchecked exception carrying an optional int reason code, which SDSCObj fills with the native
 * errno or with SDSC_PARAM_ERROR from its own argument checks. A reason of 0, the default for the
 * constructors without one, means no code is shown.
 */
package com.QUALARO.TFSCSD;

public class SDSCException extends RuntimeException {

    private static final long serialVersionUID = -8940196742313994740L;

    private int reason;

    public SDSCException() {
        super();
    }

    public SDSCException(String msg) {
        super(msg);
    }

    public SDSCException(String msg, int reason) {
        super(msg);
        this.reason = reason;
    }

    public final int getReason() {
        return reason;
    }

    /**
     * With a nonzero reason this returns the message, ": 0x", the reason in lowercase hex without
     * leading zeros, and a newline; message "X" with reason 0x0F000001 gives "X: 0xf000001\n". A
     * null message appears as "null".
     */
    @Override
    public final String getMessage() {
        String msg = super.getMessage();
        if (reason == 0)
            return msg;
        else {
            StringBuffer result = new StringBuffer();
            result.append(msg);
            result.append(": 0x");
            result.append(Integer.toHexString(reason));
            result.append("\n");
            return result.toString();
        }
    }

    /**
     * Same text as getMessage, so unlike Throwable's default it leaves out the class name.
     */
    @Override
    public final String toString() {
        String msg = super.getMessage();
        if (reason == 0)
            return msg;
        else {
            StringBuffer result = new StringBuffer();
            result.append(msg);
            result.append(": 0x");
            result.append(Integer.toHexString(reason));
            result.append("\n");
            return result.toString();
        }
    }
}
