/*
 * Checks that a named operating-system account exists by asking the default file system's user
 * principal lookup service. Lookup failures become chassis operation exceptions that carry
 * user-facing messages.
 */
package com._1c.chassis.app.instance.operations.os.user;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.attribute.UserPrincipalNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserOperations {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public void checkUserExists(String user) {
        if (user == null || user.isEmpty()) {
            throw new IllegalArgumentException("user must not be null or empty");
        }
        try {
            // The returned principal is discarded, because only whether the lookup throws matters.
            FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(user);
        } catch (UserPrincipalNotFoundException ex) {
            // A missing account and any other I/O failure map to different messages. The original
            // exception reaches only the debug log and is not attached as a cause.
            logger.debug(ex.getMessage(), ex);
            throw new ChassisAppInstanceOperationException(IMessagesList.Messages.userDoesNotExist(user));
        } catch (IOException ex) {
            logger.debug(ex.getMessage(), ex);
            throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedFindUserException(user));
        }
    }
}
