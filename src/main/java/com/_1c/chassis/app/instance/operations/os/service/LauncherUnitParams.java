package com._1c.chassis.app.instance.operations.os.service;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;

/**
 * Параметры для генерации unit скрипта <br>
 */
public final class LauncherUnitParams
{

	/** Имя пользователя по умолчанию */
	public static final String DEFAULT_USER_NAME = "root";


	/**
	 * Создаёт билдер для формирования на его основе объекта параметров   {@link LauncherUnitParams}
	 *
	 * @return билдер
	 */
	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}


	/** The Run command. */
	private final String runCommand;

	/** The Stop command. */
	private final String stopCommand;

	/** PID файл для запущенного сервиса */
	private final Path pidFile;

	/** Имя пользователя, от которого будет запущен сервис */
	private final String user;


	private LauncherUnitParams( String runCommand, String stopCommand, Path pidFile, String user )
	{
		this.runCommand = runCommand;
		this.stopCommand = stopCommand;
		this.pidFile = pidFile;
		this.user = user;
	}

	/**
	 * Команда запуска.
	 *
	 * @return команда запуска
	 */
	@Nonnull
	public String getRunCommand()
	{
		return runCommand;
	}

	/**
	 * Команда остановки.
	 *
	 * @return команда остановки
	 */
	@Nonnull
	public String getStopCommand()
	{
		return stopCommand;
	}

	/**
	 * PID файл для запущенного сервиса
	 *
	 * @return путь до PID файла
	 */
	@Nonnull
	public Path getPidFile()
	{
		return pidFile;
	}

	/**
	 * Имя пользователя, от которого будет запущен сервис.
	 *
	 * @return имя пользователя
	 */
	@Nonnull
	public String getUser()
	{
		return user;
	}


	/**
	 * Билдер для {@link LauncherUnitParams}
	 */
	public static final class Builder
	{
		private String runCommand;
		private String stopCommand;
		private Path pidFile;
		private String user;


		private Builder()
		{
			// nop
		}

		/**
		 * Устанавливает команду запуска.
		 *
		 * @param runCommand команда запуска
		 *
		 * @return this
		 */
		@Nonnull
		public Builder setRunCommand( String runCommand )
		{
			// Bad input fails here with IllegalArgumentException, at the call site, rather than
			// later in build().
			Preconditions.checkArgument( !Strings.isNullOrEmpty( runCommand ),
										 "runCommand must not be null or empty" );
			this.runCommand = runCommand;
			return this;
		}

		/**
		 * Устанавливает команду остановки.
		 *
		 * @param stopCommand команда остановки
		 *
		 * @return this
		 */
		@Nonnull
		public Builder setStopCommand( String stopCommand )
		{
			Preconditions.checkArgument( !Strings.isNullOrEmpty( stopCommand ),
										 "stopCommand must not be null or empty" );
			this.stopCommand = stopCommand;
			return this;
		}

		/**
		 * Устанавливает pid-файл.
		 *
		 * @param pidFile путь до pid-файла
		 *
		 * @return this
		 */
		@Nonnull
		public Builder setPidFile( Path pidFile )
		{
			Preconditions.checkArgument( pidFile != null, "pidFile must not be null" );
			this.pidFile = pidFile;

			return this;
		}

		/**
		 * Устанавливает имя пользователя, от которого будет запущен сервис. <p>
		 * Может быть <code>null</code>, в таком случае будет установлено пользователе по умолчанию - {@link LauncherUnitParams#DEFAULT_USER_NAME}.
		 *
		 * @param user имя пользователя
		 *
		 * @return this
		 */
		@Nonnull
		public Builder setUser( @Nullable String user )
		{
			// Null and empty both become "root", so an empty user can never be stored.
			this.user = Strings.isNullOrEmpty( user ) ? DEFAULT_USER_NAME : user;
			return this;
		}

		/**
		 * Создаёт объект класса {@link LauncherUnitParams} на основе установленных параметров.
		 *
		 * @return параметры unit
		 */
		public LauncherUnitParams build()
		{
			// checkState covers setters that were never called (IllegalStateException); a bad
			// value passed to a setter has already failed with IllegalArgumentException.
			Preconditions.checkState( !Strings.isNullOrEmpty( runCommand ), "runCommand must be set" );
			Preconditions.checkState( !Strings.isNullOrEmpty( stopCommand ), "stopCommand must be set" );
			Preconditions.checkState( pidFile != null, "pidFile must be set" );
			// Fires only if setUser was never called, because every setUser call stores a
			// non-empty value. To get the default user, call setUser(null) explicitly.
			Preconditions.checkState( !Strings.isNullOrEmpty( user ), "user must be set" );

			return new LauncherUnitParams( runCommand, stopCommand, pidFile, user );
		}
	}

}
