/*
 * Immutable holder of the run levels and the start and stop priorities for a chkconfig header,
 * created only through its Builder. The Builder defaults to run levels 3, 4 and 5 and start
 * priority 90, and derives the stop priority when none is set.
 */
package com._1c.chassis.app.instance.operations.os.service;

import com.e1c.annotations.Nonnull;

import java.util.Arrays;
import java.util.List;

/**
 * Settings for the `chkconfig: ...` section of a generated
 * sysv init script
 */
public final class ChkconfigScriptSettings
{
	/**
	 * A fixed-size list from Arrays.asList, shared by every builder that keeps the default.
	 */
	public static final List<Integer> DEFAULT_RUNLEVELS = Arrays.asList(3, 4, 5);

	private final List<Integer> runLevels;
	private final int startPriority;
	private final int stopPriority;

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}

	@Nonnull
	public static ChkconfigScriptSettings createDefault()
	{
		return new Builder().build();
	}

	private ChkconfigScriptSettings(List<Integer> runLevels,
			int startPriority,
			int stopPriority)
	{
		this.runLevels = runLevels;
		this.startPriority = startPriority;
		this.stopPriority = stopPriority;
	}

	@Nonnull
	public List<Integer> getRunLevels()
	{
		return runLevels;
	}

	public int getStartPriority()
	{
		return startPriority;
	}

	public int getStopPriority()
	{
		return stopPriority;
	}

	/**
	 * Builder for config records
	 */
	public static final class Builder
	{
		private List<Integer> runLevels = DEFAULT_RUNLEVELS;
		private int startPriority = 90;
		/**
		 * Boxed so that null can mean not set, which build treats differently from any explicit
		 * value.
		 */
		private Integer stopPriority;

		@Nonnull
		public Builder setRunLevels(List<Integer> runLevels)
		{
			this.runLevels = runLevels;
			return this;
		}

		@Nonnull
		public Builder setStartPriority(int startPriority)
		{
			this.startPriority = startPriority;
			return this;
		}

		@Nonnull
		public Builder setStopPriority(int stopPriority)
		{
			this.stopPriority = stopPriority;
			return this;
		}

		/**
		 * With the default start of 90 the stop priority becomes 10, and with start 20 it becomes
		 * 80; an explicit value is used unchanged.
		 */
		@Nonnull
		public ChkconfigScriptSettings build()
		{
			// without an explicit stop priority it mirrors the start priority
			final int actualStopPriority = stopPriority != null
					? stopPriority
					: 100 - startPriority;
			return new ChkconfigScriptSettings(runLevels,
					startPriority,
					actualStopPriority);
		}
	}
}
