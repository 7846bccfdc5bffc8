package com._1c.chassis.gears.process;

/**
 * Stand-in for the maker's process library: a command ran and ended with a non-zero exit code.
 */
public class ProcessExternalException extends RuntimeException {

    public ProcessExternalException(String message) {
        super(message);
    }
}
