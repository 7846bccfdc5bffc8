/*
 * Checks that service names are built by putting a fixed prefix before an instance name, whether
 * the name is given as text or taken from a lambda Instance. It also checks that an empty name or
 * a null Instance is refused with IllegalArgumentException.
 */
package com._1c.chassis.app.instance.operations.os.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.ring.framework.registry.Instance;

import org.junit.jupiter.api.Test;

class ServiceNamingTest {

    @Test
    void prefixesInstanceName() {
        Instance instance = () -> "main";
        assertEquals("1ce-main", ServiceNaming.serviceName(instance));
        assertEquals("1ce-other", ServiceNaming.serviceName("other"));
    }

    @Test
    void refusesMissingName() {
        assertThrows(IllegalArgumentException.class, () -> ServiceNaming.serviceName(""));
        assertThrows(IllegalArgumentException.class, () -> ServiceNaming.serviceName((Instance) null));
    }
}
