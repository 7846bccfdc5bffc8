package com._1c.ring.framework.registry;

/**
 * Stand-in for the maker's instance registry: a registered instance, handed in by the caller.
 */
public interface Instance {

    String getName();
}
