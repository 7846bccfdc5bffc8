package com._1c.chassis.gears.env;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the maker's environment library: the host the caller hands in.
 */
public interface IEnvironment {

    OsType getOsType();

    @Nullable
    String getEnv(String name);
}
