/*
 * Checks UserOperations.checkUserExists against the host's accounts. The daemon account passes, an
 * unknown name throws with that name in the message, and an empty name is rejected as an illegal
 * argument.
 */
package com._1c.chassis.app.instance.operations.os.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;

import org.junit.jupiter.api.Test;

class UserOperationsTest {

    private final UserOperations operations = new UserOperations();

    @Test
    void acceptsExistingUser() {
        // This test expects the host to have a daemon account.
        operations.checkUserExists("daemon");
    }

    @Test
    void refusesUnknownOrEmptyUser() {
        ChassisAppInstanceOperationException e = assertThrows(ChassisAppInstanceOperationException.class,
                () -> operations.checkUserExists("no-such-user-x"));
        assertEquals("User no-such-user-x does not exist.", e.getMessage());
        assertThrows(IllegalArgumentException.class, () -> operations.checkUserExists(""));
    }
}
