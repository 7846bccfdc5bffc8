package com._1c.chassis.gears.time;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's time library: measures the time since it was started.
 */
public final class StopWatch {

    private final TimeUnit unit;
    private final long startNanos = System.nanoTime();

    private StopWatch(TimeUnit unit) {
        this.unit = unit;
    }

    public static StopWatch newStartedInstance(TimeUnit unit) {
        return new StopWatch(unit);
    }

    /**
     * @return time since the start, in the unit given at creation
     */
    public long getElapsed() {
        return unit.convert(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
    }
}
