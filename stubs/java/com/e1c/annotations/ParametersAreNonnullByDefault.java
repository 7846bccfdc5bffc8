package com.e1c.annotations;

/**
 * Stand-in for the maker's annotation of the same name: a marker with no behaviour.
 */
public @interface ParametersAreNonnullByDefault {
}
