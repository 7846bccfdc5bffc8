package com._1c.chassis.gears.process;

/**
 * Stand-in for the maker's process library: the outcome of a command.
 */
public interface IRoutineResult {

    IRoutineOut out();

    /**
     * @return the exit code
     */
    int code();

    /**
     * @return true when the process has ended
     */
    boolean completed();
}
