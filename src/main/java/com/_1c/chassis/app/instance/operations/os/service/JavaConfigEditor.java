package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tool for managing the sysv daemon config file
 */
public class JavaConfigEditor
{
	private static final String JAVA_HOME_CONF_TEMPLATE = "java_home_conf";
	/**
	 * Fixed directory on Linux. The config file inside it is named after the service.
	 */
	private static final String DEFAULT_LINUX_JAVA_HOME_CONF_LOCATION = "/etc/default/1C/1CE/";
	/**
	 * Appended to the ProgramData directory on Windows.
	 */
	private static final String DEFAULT_WINDOWS_JAVA_HOME_CONF_LOCATION = "\\1C\\1CE\\service-defaults";
	private static final String JAVA_HOME_PROP = "JAVA_HOME";
	private static final String JAVA_OPT_PROP = "JAVA_OPT";

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final IEnvironment environment;
	private final String serviceName;

	/**
	 * @param serviceName the service name, also used as the config file name
	 * @param environment used to differ between WINDOWS and other
	 */
	public JavaConfigEditor(@Nonnull String serviceName,
			@Nonnull IEnvironment environment)
	{
		// The service name becomes the config file name, so it cannot be empty.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(serviceName), "serviceName must not be null or empty");
		Preconditions.checkArgument(environment != null, "environment must not be null");
		this.serviceName = serviceName;
		this.environment = environment;
	}

	/**
	 * Generates new java config file for the sysv init daemon. If
	 * there was a config file with the same name it gets replaced.
	 * Both arguments are optional!
	 * @param javaHome - the path to the java runtime
	 * @param javaOpts - different java options
	 */
	public void createNewConfig(@Nullable String javaHome, @Nullable String[] javaOpts)
	{
		// A missing java home directory only produces a warning here, and the config is still
		// written.
		if(!Strings.isNullOrEmpty(javaHome))
		{
			Path javaHomeDir = Paths.get(javaHome);
			if(!Files.isDirectory(javaHomeDir))
			{
				logger.warn(IMessagesList.Messages.javaHomeDoesNotExist(javaHomeDir));
			}
		}

		final String javaOptPrefix = JAVA_OPT_PROP + "=";
		final String javaHomePrefix = JAVA_HOME_PROP + "=";

		// Without a java home the template placeholder gets an empty string, not a bare
		// "JAVA_HOME=".
		String javaHomeStr = Strings.isNullOrEmpty(javaHome) ? "" : javaHomePrefix + javaHome;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("JAVACONF_servicename", serviceName);
		params.put("JAVACONF_javahome", javaHomeStr);
		StringBuilder conf = new StringBuilder(formatConfig(params));
		// Each option becomes its own line after the template text. {"-Xmx1g", "-Da=1"} adds
		// JAVA_OPT=-Xmx1g and JAVA_OPT=-Da=1.
		if(javaOpts != null && javaOpts.length != 0)
		{
			for(String opt : javaOpts)
			{
				conf.append(System.lineSeparator()).append(javaOptPrefix + opt);
			}
		}

		Preconditions.checkState(conf.length() > 0, "conf must not be null");
		Path confDir = Paths.get(getDefaultJavaConfLocation());
		Path confFile = confDir.resolve(serviceName);

		// The config directory is created on first use.
		if(!Files.isDirectory(confDir))
		{
			try
			{
				Files.createDirectories(confDir);
			}
			catch(IOException ex)
			{
				throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotCreateDirectory(confDir), ex);
			}
		}

		try
		{
			// TRUNCATE_EXISTING makes this replace any earlier config with the same name.
			Files.write(confFile, conf.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
		}
		catch(IOException e)
		{
			logger.debug(e.getMessage(), e);
			// The I/O cause is logged only at debug level and is not attached to the thrown
			// exception.
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedConfigCreateException());
		}
	}

	public boolean isConfigPresent()
	{
		return Files.isRegularFile(
				Paths.get(getDefaultJavaConfLocation(), serviceName));
	}

	/**
	 * A missing file is not an error here, but an I/O failure while deleting still throws.
	 */
	public void deleteConfigSilent()
	{
		Path confFile = Paths.get(getDefaultJavaConfLocation(), serviceName);
		try
		{
			if(!Files.deleteIfExists(confFile))
			{
				logger.debug("Config file " + confFile + " does not exist.");
			}
		}
		catch(IOException ex)
		{
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotDeleteFile(confFile), ex);
		}
	}

	public void deleteConfig()
	{
		Path confFile = Paths.get(getDefaultJavaConfLocation(), serviceName);
		// Unlike deleteConfigSilent, an absent file is an error.
		if(!Files.isRegularFile(confFile))
		{
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.confDoesNotExistException(confFile));
		}
		try
		{
			Files.deleteIfExists(confFile);
		}
		catch(IOException ex)
		{
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotDeleteFile(confFile), ex);
		}
	}

	/**
	 * Adds java options to the config, duplicates are possible
	 * @param javaOpts - java options to add
	 */
	public void addJavaOpts(@Nullable String[] javaOpts)
	{
		// Null or empty is a no-op. Otherwise the file must already exist. Options are appended at
		// the end and duplicates are kept.
		if(javaOpts == null || javaOpts.length == 0)
		{
			return;
		}
		List<String> lines = readLinesFromJavaConfig();
		final String javaOptPrefix = JAVA_OPT_PROP + "=";
		for(String opt : javaOpts)
		{
			lines.add(javaOptPrefix + opt);
		}
		writeLinesToJavaConfig(lines);
	}

	/**
	 * Removes java home prop
	 */
	public void clearJavaHome()
	{
		List<String> lines = readLinesFromJavaConfig();
		final String javaHomePrefix = JAVA_HOME_PROP + "=";
		// Matches only lines that start exactly with "JAVA_HOME=". Lines with leading whitespace
		// are kept.
		lines.removeIf(line -> line.startsWith(javaHomePrefix));
		writeLinesToJavaConfig(lines);
	}

	/**
	 * Removes all java options in all lines
	 */
	public void clearJavaOpts()
	{
		List<String> lines = readLinesFromJavaConfig();
		final String javaOptPrefix = JAVA_OPT_PROP + "=";
		lines.removeIf(line -> line.startsWith(javaOptPrefix));
		writeLinesToJavaConfig(lines);
	}

	/**
	 * Returns java home path as it was set in the config
	 * @return java home path or empty string if switches off
	 */
	public @Nonnull String getJavaHome()
	{
		// Stays empty when the file has no JAVA_HOME line.
		String javaHome = "";
		List<String> lines = readLinesFromJavaConfig();
		final String javaHomePrefix = JAVA_HOME_PROP + "=";
		for(String line : lines)
		{
			if(line.startsWith(javaHomePrefix))
			{
				// A second JAVA_HOME line is rejected only when an earlier one had a non-empty
				// value.
				if(!Strings.isNullOrEmpty(javaHome))
				{
					throw new ChassisAppInstanceOperationException(IMessagesList.Messages.duplicateJavaHome());
				}
				// Everything after the first '=' is returned, so JAVA_HOME=/opt/jdk gives
				// /opt/jdk.
				javaHome = line.substring(javaHomePrefix.length());
			}
		}
		return javaHome;
	}

	/**
	 * Returns a list of JAVA_OPT parameters
	 * @return a list of params
	 */
	public @Nonnull List<String> listJavaOpts()
	{
		List<String> lines = readLinesFromJavaConfig();
		List<String> opts = new ArrayList<String>();
		final String javaOptPrefix = JAVA_OPT_PROP + "=";
		for(String line : lines)
		{
			if(line.startsWith(javaOptPrefix))
			{
				opts.add(line.substring(javaOptPrefix.length()));
			}
		}
		return opts;
	}

	/**
	 * Sets java home path as it will be stored in the config
	 * @param javaHome - path to the java runtime
	 */
	public void setJavaHome(@Nullable String javaHome)
	{
		final String javaHomePrefix = JAVA_HOME_PROP + "=";
		// Null or empty leaves the file untouched. Removing the line is done by clearJavaHome.
		if(Strings.isNullOrEmpty(javaHome))
		{
			return;
		}

		Path javaHomeDir = Paths.get(javaHome);
		// Unlike createNewConfig, a missing directory is an error here and nothing is written.
		if(!Files.isDirectory(javaHomeDir))
		{
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.javaHomeDoesNotExist(javaHomeDir));
		}
		String newLine = javaHomePrefix + javaHome;

		List<String> lines = readLinesFromJavaConfig();
		boolean found = false;
		List<String> newLines = new ArrayList<String>();
		for(String line : lines)
		{
			// The existing line is replaced in place so its position is kept. A duplicate throws
			// before anything is written.
			if(line.startsWith(javaHomePrefix))
			{
				if(found)
				{
					throw new ChassisAppInstanceOperationException(IMessagesList.Messages.duplicateJavaHome());
				}
				newLines.add(newLine);
				found = true;
			}
			else
			{
				newLines.add(line);
			}
		}
		// With no existing line, the new one is appended at the end.
		if(!found)
		{
			newLines.add(newLine);
		}

		writeLinesToJavaConfig(newLines);
	}

	/**
	 * Replaces all java options in the config with those
	 * passed via method parameter
	 * @param javaOpts - new java options
	 */
	public void setJavaOpts(@Nullable String[] javaOpts)
	{
		// Null or empty is a no-op, so this cannot clear options. Use clearJavaOpts for that.
		if(javaOpts == null || javaOpts.length == 0)
		{
			return;
		}
		List<String> lines = readLinesFromJavaConfig();
		final String javaOptPrefix = JAVA_OPT_PROP + "=";
		lines.removeIf(line -> line.startsWith(javaOptPrefix));
		for(String opt : javaOpts)
		{
			lines.add(javaOptPrefix + opt);
		}
		writeLinesToJavaConfig(lines);
	}

	/**
	 * Reads all lines from the java config
	 */
	private @Nonnull List<String> readLinesFromJavaConfig()
	{
		Path confFile = Paths.get(getDefaultJavaConfLocation(), serviceName);
		// Every editing method goes through here, so all of them require createNewConfig to have
		// run first.
		if(!Files.isRegularFile(confFile))
		{
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.confDoesNotExistException(confFile));
		}

		try
		{
			return Files.readAllLines(confFile, StandardCharsets.UTF_8);
		}
		catch(IOException e)
		{
			logger.debug(e.getMessage(), e);
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.readJavaConfException(confFile));
		}
	}

	/**
	 * Writes the given lines to the java config, clearing the previous content
	 * @param lines - lines that should be written
	 */
	protected void writeLinesToJavaConfig(@Nonnull List<String> lines)
	{
		Preconditions.checkArgument(lines != null, "lines must not be null");
		Path confFile = Paths.get(getDefaultJavaConfLocation(), serviceName);
		if(!Files.isRegularFile(confFile))
		{
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.confDoesNotExistException(confFile));
		}
		StringBuilder content = new StringBuilder();
		for(String line : lines)
		{
			// Every line, including the last, ends with the platform line separator.
			content.append(line).append(System.lineSeparator());
		}
		try
		{
			Files.write(confFile, content.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE,
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}
		catch(IOException e)
		{
			logger.debug(e.getMessage(), e);
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.writeJavaConfException(confFile));
		}
	}

	/**
	 * Every OS (Linux, Windows, etc) has default location of such type of
	 * config files for services. This method returns that location
	 * @return the location path
	 * @throws IllegalStateException if the OS is neither Linux nor Windows
	 */
	protected @Nonnull String getDefaultJavaConfLocation()
	{
		// The OS type is read on every call, so the location follows the environment at call time.
		if(OsType.LINUX.equals(environment.getOsType()))
		{
			return DEFAULT_LINUX_JAVA_HOME_CONF_LOCATION;
		}
		else if(OsType.WINDOWS.equals(environment.getOsType()))
		{
			String programData = getProgramDataDir();
			Preconditions.checkState(!Strings.isNullOrEmpty(programData), "Environment variable ProgramData is not set");
			// ProgramData=C:\ProgramData gives C:\ProgramData\1C\1CE\service-defaults.
			return programData + DEFAULT_WINDOWS_JAVA_HOME_CONF_LOCATION;
		}
		else
		{
			throw new IllegalStateException("OS cannot have type other then LINUX or WINDOWS");
		}
	}

	private String getProgramDataDir()
	{
		String programData = environment.getEnv("ProgramData");
		if(Strings.isNullOrEmpty(programData))
		{
			// Fallback when ProgramData is not defined: ALLUSERSPROFILE plus "\Application Data".
			programData = environment.getEnv("ALLUSERSPROFILE");
			if(!Strings.isNullOrEmpty(programData))
			{
				programData += "\\Application Data";
			}
		}
		Preconditions.checkState(!Strings.isNullOrEmpty(programData), "ProgramData or ALLUSERSPROFILE environment variable must not be null");
		return programData;
	}

	/**
	 * Formats java config content according to the given params and
	 * environment OS type
	 */
	@Nonnull
	private String formatConfig(Map<String, Object> params)
	{
		// The template is filled using the JAVACONF_servicename and JAVACONF_javahome keys.
		String template = ServiceResources.getResourceAsString(JAVA_HOME_CONF_TEMPLATE);
		return ScriptFormatter.formatScript(environment.getOsType(), template, params);
	}

}
