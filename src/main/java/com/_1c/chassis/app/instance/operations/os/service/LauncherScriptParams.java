package com._1c.chassis.app.instance.operations.os.service;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

import java.nio.file.Path;

/**
 * Immutable script params for generating launcher scripts for sysv managed services.
 */
public final class LauncherScriptParams
{
	/**
	 * Used when setUser receives null or an empty string.
	 */
	public static final String DEFAULT_USER_NAME = "root";

	private final String runCommand;
	private final String stopCommand;
	private final Path pidFile;
	private final String user;
	private final ChkconfigScriptSettings chkconfigSettings;
	private final LsbScriptSettings lsbSettings;

	/**
	 * @return builder for params
	 */
	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Immutable
	 * @param b builder
	 */
	private LauncherScriptParams(Builder b)
	{
		// Values are taken as they are at build time. Nothing is validated, so fields the builder
		// never set stay null.
		this.runCommand = b.runCommand;
		this.stopCommand = b.stopCommand;
		this.pidFile = b.pidFile;
		this.user = b.user;
		// The settings objects are shared by reference with the builder's caller.
		this.chkconfigSettings = b.chkconfigSettings;
		this.lsbSettings = b.lsbSettings;
	}

	/**
	 * The command that starts the launcher
	 * @return the command
	 */
	@Nonnull
	public String getRunCommand()
	{
		return runCommand;
	}

	/**
	 * The command that stops the launcher
	 * @return the command
	 */
	@Nonnull
	public String getStopCommand()
	{
		return stopCommand;
	}

	/**
	 * The file where the launcher saves its PID
	 * when starts
	 * @return the file
	 */
	@Nonnull
	public Path getPidFile()
	{
		return pidFile;
	}

	/**
	 * The login name used to start the launcher
	 * @return the login
	 */
	@Nonnull
	public String getUser()
	{
		return user;
	}


	/**
	 * Additional settings for using sysv with chkconfig command
	 * @return chkconfig settings
	 */
	@Nonnull
	public ChkconfigScriptSettings getChkconfigSettings()
	{
		return chkconfigSettings;
	}

	/**
	 * Additional settings for using LSB with sysv
	 * @return LSB settings
	 */
	@Nonnull
	public LsbScriptSettings getLsbSettings()
	{
		return lsbSettings;
	}

	/**
	 * The builder for script init param
	 */
	public static final class Builder
	{
		private String runCommand;
		private String stopCommand;
		private Path pidFile;
		private String user;
		private ChkconfigScriptSettings chkconfigSettings;
		private LsbScriptSettings lsbSettings;

		/**
		 * Instances are obtained through LauncherScriptParams.builder().
		 */
		private Builder()
		{
		}

		/**
		 * The command that starts the launcher
		 * @param runCommand the command
		 * @return this builder
		 */
		@Nonnull
		public Builder setRunCommand(String runCommand)
		{
			this.runCommand = runCommand;
			return this;
		}

		/**
		 * The command that stops the launcher
		 * @param stopCommand the command
		 * @return this builder
		 */
		@Nonnull
		public Builder setStopCommand(String stopCommand)
		{
			this.stopCommand = stopCommand;
			return this;
		}

		/**
		 * The file where the launcher saves its PID
		 * when starts
		 * @param pidFile the file
		 * @return this builder
		 */
		@Nonnull
		public Builder setPidFile(Path pidFile)
		{
			this.pidFile = pidFile;
			return this;
		}

		/**
		 * The login name used to start the launcher
		 * @param user the login
		 * @return this builder
		 */
		@Nonnull
		public Builder setUser(@Nullable String user)
		{
			// Null or empty falls back to "root". If setUser is never called, the user stays null.
			this.user = Strings.isNullOrEmpty(user) ? DEFAULT_USER_NAME : user;
			return this;
		}

		/**
		 * Additional settings for using sysv with chkconfig command
		 * @param chkconfigSettings chkconfig settings
		 * @return this builder
		 */
		@Nonnull
		public Builder setChkconfigSettings(ChkconfigScriptSettings chkconfigSettings)
		{
			this.chkconfigSettings = chkconfigSettings;
			return this;
		}

		/**
		 * Additional settings for using LSB with sysv
		 * @param lsbSettings LSB settings
		 * @return this builder
		 */
		@Nonnull
		public Builder setLsbSettings(LsbScriptSettings lsbSettings)
		{
			this.lsbSettings = lsbSettings;
			return this;
		}

		/**
		 * Performs no checks. Callers must set every field the script generator reads, or it fails
		 * when mapping them.
		 */
		public LauncherScriptParams build()
		{
			return new LauncherScriptParams(this);
		}
	}
}
