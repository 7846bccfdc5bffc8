package com._1c.chassis.app.instance.operations;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;

import java.util.HashMap;
import java.util.Map;

/**
 * The host as a caller of the library describes it: an OS type and the variables it names.
 */
public final class TestEnvironment implements IEnvironment {

    private final OsType osType;
    private final Map<String, String> variables = new HashMap<>();

    public TestEnvironment(OsType osType) {
        this.osType = osType;
    }

    public TestEnvironment with(String name, String value) {
        variables.put(name, value);
        return this;
    }

    @Override
    public OsType getOsType() {
        return osType;
    }

    @Override
    public String getEnv(String name) {
        return variables.get(name);
    }
}
