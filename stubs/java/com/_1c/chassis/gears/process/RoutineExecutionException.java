package com._1c.chassis.gears.process;

/**
 * Stand-in for the maker's process library: a command could not be run or waited for.
 */
public class RoutineExecutionException extends RuntimeException {

    public RoutineExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
