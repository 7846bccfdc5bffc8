package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.gears.env.OsType;
import com.e1c.annotations.Nonnull;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

public abstract class BaseRunLauncherCommandBuilder<B extends BaseRunLauncherCommandBuilder<?>>
		extends BaseLauncherCommandBuilder<B>
{

	protected String serviceName;

	public BaseRunLauncherCommandBuilder(@Nonnull OsType osType)
	{
		super(osType);
	}

	/**
	 * A name of the running service, and
	 * an according launcher config file.
	 * Mandatory parameter
	 * @param serviceName the service name
	 * @return this builder
	 */
	@SuppressWarnings("unchecked")
	@Nonnull
	public B setServiceName(@Nonnull String serviceName)
	{
		this.serviceName = serviceName;
		return (B) this;
	}

	/**
	 * Builds the whole run command, i.e. this text
	 * certainly can be executed, either on Linux via bash
	 * or on Windows via cmd. A launcher config file
	 * should exists beforehand.
	 * @return the run command
	 */
	public String build()
	{
		// Only the launcher location is validated here. The command text itself comes from the
		// subclass.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(launcherLocation), "launcherLocation must not be null or empty");
		return makeLauncherRunCommand();
	}

	protected void addProcname(List<String> args)
	{
		args.add("--procname");
		// The process name is the service name plus a suffix. Service "app" gives "app-launcher".
		args.add(serviceName + "-launcher");
	}

	protected void addServiceName(List<String> args)
	{
		// Emitted as two separate arguments, the flag and then its value.
		args.add("--servicename");
		args.add(serviceName);
	}

	protected void addDaemon(List<String> args)
	{
		args.add("--daemon");
	}

	/**
	 * Adds start word to the command line
	 * to indicate the launcher about how to behave
	 * @param args command line params
	 */
	protected void addStart(List<String> args)
	{
		args.add("start");
	}

	/**
	 * Creates the whole command line that can be
	 * executed in a shell or cmd
	 * @return command line
	 */
	abstract protected String makeLauncherRunCommand();

}
