package com._1c.chassis.app.instance.operations;

/**
 * Exception which occurred during any operation over Chassis2 application instance
 */
public class ChassisAppInstanceOperationException extends RuntimeException {

    /**
     * @param message exception message
     */
    public ChassisAppInstanceOperationException(String message) {
        // Unchecked, so permission and lookup failures can abort a whole recursive run without
        // declared throws.
        super(message);
    }

    /**
     * @param message exception message
     * @param cause   cause
     */
    public ChassisAppInstanceOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
