package com._1c.chassis.gears.process;

/**
 * Stand-in for the maker's process library: the standard output of a finished command.
 */
public interface IRoutineOut {

    /**
     * @return true when the command printed anything
     */
    boolean exists();

    String content();
}
