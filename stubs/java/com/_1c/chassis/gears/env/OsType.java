package com._1c.chassis.gears.env;

/**
 * Stand-in for the maker's environment library: the operating systems the library tells apart.
 */
public enum OsType {
    LINUX,
    WINDOWS
}
