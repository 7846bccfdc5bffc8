/*
 * Works out whether the Linux init system is SystemD or SysV by running a chain of external
 * commands, stopping at the first one that gives an answer. It first reads the command name of pid
 * 1 with ps. If that is inconclusive, it asks pidof whether the systemd binary or /sbin/init is
 * pid 1, and uses file to see whether /sbin/init points at systemd. Last, it reads the /proc/1/exe
 * link with stat, follows its target with a second stat, and throws
 * ChassisAppInstanceOperationException when output is missing or unparsable. Each command is built
 * fresh per call; the only field is the logger.
 */
package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import static com._1c.chassis.app.instance.operations.internal.messages.IMessagesList.Messages;
import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineOut;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.RoutineExecutionException;
import com._1c.chassis.gears.process.executors.RoutineExecutor;
import com.e1c.annotations.Nonnull;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Определяет применяемую ОС инит систему (Sys v, SystemD)
 */
public class LinuxInitSystemTypeDetector
{

	private static final String PROC_WITH_PID_1_EXE = "/proc/1/exe";

	private static final String SYSTEMD_EXE_NAME = "systemd";

	private static final String SYSTEMD_EXE = "/lib/systemd/systemd";

	private static final String SBIN_INIT_EXE_NAME = "init";

	private static final String SBIN_INIT_EXE = "/sbin/init";

	/**
	 * Compiled once; group 1 is the link target, so "'/proc/1/exe' -> '/sbin/init'" yields
	 * "/sbin/init".
	 */
	static final Pattern PROC_1_PATTERN = statPattern( PROC_WITH_PID_1_EXE );


	private final Logger logger = LoggerFactory.getLogger( getClass() );


	/**
	 * Возвращает определеннуя инит систему
	 *
	 * @return инит система
	 */
	@Nonnull
	public LinuxInitSystemType determineInitSystem() throws ChassisAppInstanceOperationException
	{
		// Сначала пробуем по имени процесса с pid 1 понять какая инит система на машине
		LinuxInitSystemType byProcessWithFirstPid = determineInitSystemByProcessWithFirstPid();
		// null means the ps output started with neither name, so the slower checks below run.
		if( byProcessWithFirstPid != null ) return byProcessWithFirstPid;

		RoutineExecutor pidofSystemD = pidofCommand( SYSTEMD_EXE );
		RoutineExecutor pidofSbinInit = pidofCommand( SBIN_INIT_EXE );

		// The systemd path is tested first, so when pidof reports 1 for it, file is never run.
		if( isPidOne( pidofSystemD ) )
			return LinuxInitSystemType.SYSTEM_D;
		// Если pid 1 у /sbin/init, то стоит посмотреть через file, куда он указывает.
		// Может оказаться что для SystemD используется /sbin/init
		if( isPidOne( pidofSbinInit ) )
		{
			RoutineExecutor fileSbin = fileCommand( SBIN_INIT_EXE );
			// file describes a symlink by naming its target, so a /sbin/init linked to
			// /lib/systemd/systemd counts as SystemD; otherwise the stat check decides rather than
			// answering SysV here.
			if( fileSbin.check( s -> s != null && s.contains( SYSTEMD_EXE ) ) )
				return LinuxInitSystemType.SYSTEM_D;
		}

		// Определяем по ссылке /proc/1/exe
		IRoutineExecutor commandExecutor = statCommand( PROC_WITH_PID_1_EXE );

		try
		{
			IRoutineOut out = commandExecutor.func();
			// No output cannot be decided, while output already naming /lib/systemd/systemd
			// answers SystemD without parsing.
			if( !out.exists() )
				throw new ChassisAppInstanceOperationException( Messages.canNotDetermineInitSystem() );
			else if( out.content().contains( SYSTEMD_EXE ) ) return LinuxInitSystemType.SYSTEM_D;
			else
			{
				// The target is extracted and stat'ed again, so /proc/1/exe -> /sbin/init ->
				// /lib/systemd/systemd still gives SystemD; any other second target gives SysV.
				Matcher matcher = PROC_1_PATTERN.matcher( out.content() );
				if( !matcher.find() ) throw new ChassisAppInstanceOperationException( Messages
						.canNotDetermineInitSystem() );
				else return checkStatForSystemd( matcher.group( 1 ) ) ?
							LinuxInitSystemType.SYSTEM_D : LinuxInitSystemType.SYS_V;
			}
		}
		catch( ProcessExternalException | RoutineExecutionException e )
		{
			// Both process failures, including those from checkStatForSystemd inside this try,
			// become one operation exception with the cause kept.
			throw new ChassisAppInstanceOperationException( Messages.canNotDetermineInitSystem(), e );
		}
	}

	private LinuxInitSystemType determineInitSystemByProcessWithFirstPid()
	{
		// ps -o comm= prints the bare command name with no header line; each check starts its own
		// ps run, so pid 1 may be queried twice.
		if( psWithPidCommand( 1 ).check( o -> o != null && o.startsWith( SBIN_INIT_EXE_NAME ) ) )
			return LinuxInitSystemType.SYS_V;
		if( psWithPidCommand( 1 ).check( o -> o != null && o.startsWith( SYSTEMD_EXE_NAME ) ) )
			return LinuxInitSystemType.SYSTEM_D;

		return null;
	}


	/**
	 * Matches one stat --format=%N line: the given path in any listed quote mark, " -> ", the
	 * lazily captured target, an optional " (deleted)" suffix left out of the capture, and a
	 * closing quote at line end. Opening and closing quotes are matched independently, so pairs
	 * like ‘…’ or «…» pass.
	 */
	private static Pattern statPattern( String exec )
	{
		List<String> quotes = new ArrayList<>();

		quotes.add( "‘" );
		quotes.add( "’" );
		quotes.add( "'" );
		quotes.add( "`" );
		// Кавычки-ёлочки
		quotes.add( "«" );
		quotes.add( "»" );

		// None of the quote characters is a regex metacharacter, so they join into the alternation
		// unescaped.
		String quotesPattern = String.join( "|", quotes );

		return Pattern.compile( "(?m)^\\s*.*(?:(?:" + quotesPattern + ")" + exec + "(?:" + quotesPattern
				+ ") -> (?:" + quotesPattern + "))(.*?)(?: \\(deleted\\))?(?:" + quotesPattern + ")\\s*$" );
	}

	private RoutineExecutor psWithPidCommand( long pid )
	{
		return RoutineExecutor.builder()
							  .logger( logger )
							  .command( "ps", "-p", String.valueOf( pid ), "-o", "comm=" )
							  .build();
	}

	private boolean checkStatForSystemd( String exe )
	{
		// An empty capture has no target to follow and is answered as not SystemD, i.e. SysV.
		if( Strings.isNullOrEmpty( exe ) ) return false;
		IRoutineExecutor executor = statCommand( exe );
		IRoutineOut out = executor.func();

		if( !out.exists() )
			throw new ChassisAppInstanceOperationException( Messages.canNotDetermineInitSystem() );

		// True only when the second link's output names /lib/systemd/systemd.
		return out.content().contains( SYSTEMD_EXE );
	}

	private IRoutineExecutor statCommand( String exe )
	{
		// LC_ALL=C asks stat for locale-independent output, though the pattern still accepts
		// typographic quotes.
		return RoutineExecutor.builder()
							  .logger( logger )
							  .command( "stat", "--format=%N", exe )
							  .environment( Collections.singletonMap( "LC_ALL", "C" ) )
							  .errorMessage( Messages.canNotDetermineInitSystem() )
							  .build();
	}

	private RoutineExecutor pidofCommand( String exe )
	{
		return RoutineExecutor.builder()
							  .logger( logger )
							  .command( "pidof", exe )
							  .build();
	}

	private RoutineExecutor fileCommand( String file )
	{
		return RoutineExecutor.builder()
							  .logger( logger )
							  .command( "file", file )
							  .build();
	}

	private boolean isPidOne( RoutineExecutor exec )
	{
		try
		{
			// Missing output counts as false; only RoutineExecutionException is wrapped below, any
			// other exception from func passes through unchanged.
			IRoutineOut out = exec.func();
			// pidof prints space-separated pids, and any of them being "1" counts: output "523 1"
			// is true.
			return out.exists() && Arrays.asList( out.content().trim().split( "\\s+" ) ).contains( "1" );
		}
		catch( RoutineExecutionException ex )
		{
			throw new ChassisAppInstanceOperationException( Messages.canNotDetermineInitSystem(), ex );
		}
	}

}
