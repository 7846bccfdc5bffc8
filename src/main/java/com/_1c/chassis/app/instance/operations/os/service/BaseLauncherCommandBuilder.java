package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.gears.env.OsType;
import com.e1c.annotations.Nonnull;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;

/**
 * Self-referencing type parameter so setters return the concrete subclass and calls can be
 * chained.
 */
public abstract class BaseLauncherCommandBuilder<B extends BaseLauncherCommandBuilder<?>>
{
	private OsType osType;
	String launcherLocation;

	BaseLauncherCommandBuilder(@Nonnull OsType osType)
	{
		Preconditions.checkArgument(osType != null, "osType must not be null");
		this.osType = osType;
	}

	/**
	 * Sets the full path to the launcher executable
	 * on this host.
	 * Mandatory parameter
	 * @param launcherLocation the path
	 * @return this builder
	 */
	@Nonnull
	@SuppressWarnings("unchecked")
	public B setLauncherLocation(@Nonnull Path launcherLocation)
	{
		// Stored as an absolute path. A relative argument is resolved against the working
		// directory at the time of this call.
		this.launcherLocation = getFileAbsolutePath(launcherLocation);
		return (B) this;
	}

	/**
	 * Adds escaped quotes to the text if the OS is Windows.
	 * @param text to which to add the quotes
	 * @return the text with added quotes
	 */
	String addEscapedQuotes(String text)
	{
		if(OsType.WINDOWS.equals(osType))
		{
			// Wraps the text in backslash-escaped quotes, so C:\x becomes \"C:\x\" and stays
			// quoted when embedded in an outer quoted command.
			return "\\\"" + text + "\\\"";
		}
		else
		{
			return text;
		}
	}

	/**
	 * Returns absolute file path that must be not null to add somewhere in the commands
	 * @param file of which we need to get a path
	 * @return the absolute path of the given file object
	 */
	String getFileAbsolutePath(@Nonnull Path file)
	{
		return file.toAbsolutePath().toString();
	}

	/**
	 * Adds the mandatory launcher location parameter to the command line
	 * @param args command line params
	 */
	void addLauncherLocation(@Nonnull List<String> args)
	{
		// Requires setLauncherLocation to have been called first.
		args.add(addEscapedQuotes(launcherLocation));
	}

}
