package kd.bos.exception;

import java.util.Arrays;

/**
 * Stand-in for the platform's exception: the message names the code and the arguments.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(BosErrorCode code, Object... args) {
        super(code + " " + Arrays.toString(args));
    }
}
