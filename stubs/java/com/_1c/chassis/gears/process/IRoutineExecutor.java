package com._1c.chassis.gears.process;

/**
 * Stand-in for the maker's process library: runs one command.
 */
public interface IRoutineExecutor {

    /**
     * Runs the command; a non-zero exit code throws {@link ProcessExternalException} only when an
     * error message was set.
     */
    IRoutineResult exec();

    /**
     * @return the standard output of {@link #exec()}
     */
    IRoutineOut func();

    /**
     * Runs the command; a non-zero exit code always throws {@link ProcessExternalException}.
     */
    void proc();
}
