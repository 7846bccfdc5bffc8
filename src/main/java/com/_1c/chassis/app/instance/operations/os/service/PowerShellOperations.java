/*
 * Queries a Windows host through PowerShell: whether PowerShell answers at all, whether a named
 * service exists, and what state it is in. Each method resolves the PowerShell executable from the
 * injected environment, runs one -Command, and reads its text output. Service names pass through
 * quote so they reach Get-Service as single-quoted literals. The state query maps the Status text
 * onto PowerShellServiceState, falling back to UNKNOWN when there is no output or the text is
 * unrecognised.
 */
package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineOut;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.RoutineExecutionException;
import com._1c.chassis.gears.process.executors.RoutineExecutor;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerShellOperations
{

    private static final Logger LOGGER =
            LoggerFactory.getLogger( PowerShellOperations.class );

    private final IEnvironment environment;


    public PowerShellOperations(IEnvironment environment)
    {
        this.environment = environment;
    }

    /**
     * Get-Host prints host details including a Version line; seeing "version" in any case counts
     * as available, while missing output gives false and a failed run logs a warning and gives
     * false.
     */
    public boolean isAvailable()
    {
        String exeLocation = WinExeDefaults.getPowerShellV1ExePath(environment);

        IRoutineExecutor exec = RoutineExecutor.builder()
                .logger(LOGGER)
                .command(
                        exeLocation,
                        "-Command", "Get-Host"
                )
                .build();

        try
        {
            IRoutineOut result = exec.func();

            return result.exists() && result.content().toLowerCase().contains("version");
        }
        catch( ProcessExternalException | RoutineExecutionException e )
        {
            LOGGER.warn( "PowerShell in {} not available.", exeLocation, e );

            return false;
        }
    }

    /**
     * Проверяет существование в системе сервиса с именем {@code serviceName}
     *
     * @param serviceName имя сервиса
     *
     * @return false если отсутствует
     */
    public boolean serviceExists( final String serviceName )
    {
        String exeLocation = WinExeDefaults.getPowerShellV1ExePath(environment);

        IRoutineExecutor exec = RoutineExecutor.builder()
                .logger( LOGGER )
                .command(
                        exeLocation,
                        "-Command",
                        "Get-Service -Name " + quote( serviceName )
                )
                .build();

        try
        {
            IRoutineOut result = exec.func();

            // A substring match on lowercased output, so the name appearing anywhere in the
            // printed table counts; process failures read as the service not existing and are not
            // logged.
            return result.exists() && result.content().toLowerCase().contains(serviceName.toLowerCase());
        }
        catch( ProcessExternalException | RoutineExecutionException e )
        {
            return false;
        }
    }

    @Nonnull
    public PowerShellServiceState getServiceState( final String serviceName )
    {
        String exeLocation = WinExeDefaults.getPowerShellV1ExePath(environment);

        IRoutineExecutor exec = RoutineExecutor.builder()
                .logger( LOGGER )
                .command(
                        exeLocation,
                        "-Command",
                        "Get-Service -Name " + quote( serviceName ) + " | Select-Object -ExpandProperty Status"
                )
                .build();

        try
        {
            // ExpandProperty prints just the status word, e.g. "Running" plus a line break, which
            // trim turns into "Running" and fromValue into RUNNING.
            IRoutineResult result = exec.exec();

            if (result.out().exists())
            {
                return PowerShellServiceState.fromValue(result.out().content().trim());
            }
            else
            {
                return PowerShellServiceState.UNKNOWN;
            }
        }
        catch( ProcessExternalException | RoutineExecutionException e )
        {
            // Unlike the other two methods, a failed run here surfaces as an unchecked exception
            // instead of a boolean.
            throw new RuntimeException("Failed to get service state", e);
        }
    }

    /**
     * Заключает значение в одинарные кавычки PowerShell, чтобы оно не интерпретировалось как код.
     * Кавычки внутри значения (включая типографские) удваиваются.
     */
    private static String quote( String value )
    {
        // Example: O'Brien becomes 'O''Brien' and a typographic ’ becomes ’’; a null value turns
        // into the literal 'null' through String.valueOf.
        return "'" + String.valueOf( value ).replaceAll( "(['\u2018\u2019\u201A\u201B])", "$1$1" ) + "'";
    }

    /**
     * Возможные состояния службы Windows в PowerShell
     * см. https://learn.microsoft.com/en-us/dotnet/api/system.serviceprocess.servicecontrollerstatus
     */
    public enum PowerShellServiceState
    {
        /**
         * Each value is the exact Status text PowerShell prints; UNKNOWN also serves as the
         * fallback of fromValue.
         */
        RUNNING("Running"),
        STOPPED("Stopped"),
        START_PENDING("StartPending"),
        STOP_PENDING("StopPending"),
        PAUSED("Paused"),
        PAUSE_PENDING("PausePending"),
        CONTINUE_PENDING("ContinuePending"),
        UNKNOWN("Unknown");

        private final String value;

        PowerShellServiceState(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Получает состояние из строки
         * @param value строковое представление состояния
         * @return соответствующее состояние или UNKNOWN, если не найдено
         */
        public static PowerShellServiceState fromValue(String value)
        {
            // Input is trimmed and compared ignoring case, so " stopped " gives STOPPED, while
            // null or unmatched text such as an error message gives UNKNOWN.
            if (value == null)
            {
                return UNKNOWN;
            }
            for (PowerShellServiceState state : values())
            {
                if (state.value.equalsIgnoreCase(value.trim()))
                {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

}
