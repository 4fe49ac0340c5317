package kd.bos.exception;

/**
 * Stand-in for the platform's error codes: the two that this library raises.
 */
public enum BosErrorCode {
    systemError,
    unsupportedConfigType
}
