/*
 * Maps a numeric return code from 1 to 24 to a localized message by calling the matching codeN
 * accessor on a localized message interface through reflection, then appending a localized "Code"
 * suffix carrying the number. The only public entry point is findByCode. The nested interface
 * holds one default English string per code plus the shared suffix template, and its single
 * instance is created by LocalizableFactory.
 */
package com._1c.chassis.app.instance.operations.internal.messages;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.LoggerFactory;

/**
 * Localizable messages for the return codes of Win32 service methods
 */
public final class WmicMessages
{
	/**
	 * Returns the text for code N, a space, then the code(N) suffix; for 10 that is the code10
	 * text followed by the suffix formatted with 10. Codes outside 1 to 24, or any failure during
	 * lookup, give an empty Optional instead of an exception.
	 */
	public static @Nonnull Optional<String> findByCode(int code)
	{
		// These bounds must match the highest numbered codeN method below, so adding a message
		// means raising 24 here too.
		if(code < 1 || code > 24)
		{
			return Optional.empty();
		}
		try
		{
			// The method name is built from the number, so code 7 looks up the no-argument code7;
			// code(int) is never matched because it takes a parameter.
			Method method = IMessagesList.class.getMethod("code" + code);
			String message = (String) method.invoke(IMessagesList.Messages);
			return Optional.of(message + " " + IMessagesList.Messages.code(code));
		}
		catch(Exception ex)
		{
			// Reflection, invocation and cast failures are logged as warnings and reported as
			// absent, not rethrown.
			LoggerFactory.getLogger(IMessagesList.class).warn(ex.getMessage(), ex);
			return Optional.empty();
		}
	}

	private WmicMessages()
	{
	}

	@Localizable
	private interface IMessagesList
	{
		/**
		 * Interface fields are implicitly static and final, so this one instance serves every
		 * lookup in findByCode.
		 */
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("The request is not supported.")
		String code1();

		@DefaultString("The user did not have the necessary access.")
		String code2();

		@DefaultString("The service cannot be stopped because other " + "services that are running are dependent on it.")
		String code3();

		@DefaultString("The requested control code is not valid, or it " + "is unacceptable to the service.")
		String code4();

		@DefaultString("The requested control code cannot be sent to the service " + "because the state of the service "
				+ "(Win32_BaseService.State property) is equal to 0, 1, or 2.")
		String code5();

		@DefaultString("The service has not been started.")
		String code6();

		@DefaultString("The service did not respond to the start request " + "in a timely fashion.")
		String code7();

		@DefaultString("Unknown failure when starting the service.")
		String code8();

		@DefaultString("The directory path to the service executable file " + "was not found.")
		String code9();

		@DefaultString("The service is already running.")
		String code10();

		@DefaultString("The database to add a new service is locked.")
		String code11();

		@DefaultString("A dependency this service relies on has been " + "removed from the system.")
		String code12();

		@DefaultString("The service failed to find the service needed " + "from a dependent service.")
		String code13();

		@DefaultString("The service has been disabled from the system.")
		String code14();

		@DefaultString("The service does not have the correct authentication " + "to run on the system.")
		String code15();

		@DefaultString("This service is being removed from the system.")
		String code16();

		@DefaultString("The service has no execution thread.")
		String code17();

		@DefaultString("The service has circular dependencies when it starts.")
		String code18();

		@DefaultString("A service is running under the same name.")
		String code19();

		@DefaultString("The service name has invalid characters.")
		String code20();

		@DefaultString("Invalid parameters have been passed to the service.")
		String code21();

		@DefaultString("The account under which this service runs is either " + "invalid or lacks the permissions to run the service.")
		String code22();

		@DefaultString("The service exists in the database of services " + "available from the system.")
		String code23();

		@DefaultString("The service is currently paused in the system.")
		String code24();

		@DefaultString("Code {0}.")
		String code(int code);
	}
}
