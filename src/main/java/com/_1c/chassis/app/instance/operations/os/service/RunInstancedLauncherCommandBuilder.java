package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.gears.env.OsType;
import com.e1c.annotations.Nonnull;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Билдер для создания команды запуска лаунчера с указанием инстанса. <br>
 *
 * Команда, которую строит класс, зависит от ОС.
 */
public class RunInstancedLauncherCommandBuilder
		extends BaseRunLauncherCommandBuilder<RunInstancedLauncherCommandBuilder>
{

	private String instanceDir;


	/**
	 * Создаёт билдер с указанием типа ОС, в котором будет выполнена команда запуска.
	 *
	 * @param osType тип ОС
	 */
	public RunInstancedLauncherCommandBuilder( @Nonnull OsType osType )
	{
		super( osType );
	}

	/**
	 * Корневая директория инстанса.
	 *
	 * @param instanceDir корневая директория инстанса
	 *
	 * @return this
	 */
	@Nonnull
	public RunInstancedLauncherCommandBuilder setInstanceDir( @Nonnull Path instanceDir )
	{
		// Converted once here; getLogDir and --instance both reuse this string.
		this.instanceDir = getFileAbsolutePath( instanceDir );
		return this;
	}

	@Override
	public String build()
	{
		// Fails with IllegalArgumentException if setInstanceDir was never called.
		Preconditions.checkArgument( !Strings.isNullOrEmpty( instanceDir ),
									 "instanceDir must not be null or empty" );
		return makeLauncherRunCommand();
	}

	/**
	 * Создаёт команду запуска лаунчера. <br>
	 *
	 * Команда, которую строит класс, зависит от ОС.
	 *
	 * @return команда запуска
	 */
	@Override
	protected String makeLauncherRunCommand()
	{
		// Arguments are joined with single spaces, so paths containing spaces depend on
		// addEscapedQuotes.
		List<String> command = new ArrayList<>();

		addLauncherLocation( command );
		addStart( command );
		addDaemon( command );
		addProcname( command );
		addServiceName( command );
		addLogArgs( command );

		// --instance is always the last argument, after the log arguments.
		addInstanceArg( command );

		return String.join( " ", command );
	}

	/**
	 * Устанавливает аргументы вывода логов.
	 *
	 * @param args аргументы
	 */
	protected void addLogArgs( List<String> args )
	{
		// For instanceDir /opt/inst, output goes to /opt/inst/logs/sysout.log and errors to
		// /opt/inst/logs/syserr.log.
		Path logs = getLogDir();

		args.add( "--cout" );
		args.add( addEscapedQuotes( getFileAbsolutePath( logs.resolve( "sysout.log" ) ) ) );

		args.add( "--cerr" );
		args.add( addEscapedQuotes( getFileAbsolutePath( logs.resolve( "syserr.log" ) ) ) );
	}

	/**
	 * Директория для хранения логов.
	 *
	 * @return директория для хранения логов.
	 */
	@Nonnull
	protected Path getLogDir()
	{
		// Overridable; addLogArgs takes the log location only from here.
		return Paths.get( instanceDir, "logs" );
	}

	private void addInstanceArg( List<String> command )
	{
		command.add( "--instance" );
		command.add( addEscapedQuotes( instanceDir ) );
	}

}
