package com._1c.chassis.app.instance.operations.os.service;

import com.e1c.annotations.Nonnull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Настройки для LSB скрипта<br>
 * <a href="https://wiki.debian.org/LSBInitScripts">https://wiki.debian.org/LSBInitScripts</a>
 */
public final class LsbScriptSettings
{

	/** Runlevels по умолчанию для запуска. */
	public static final List<Integer> DEFAULT_RUNLEVELS = Arrays.asList( 3, 4, 5 );

	/** Runlevels по умолчанию для остановки. */
	public static final List<Integer> DEFAULT_RUNLEVELS_OFF = Arrays.asList( 0, 1, 2, 6 );


	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}


	private final List<String> provides;
	private final List<String> requiredStart;
	private final List<String> requiredStop;
	private final List<String> shouldStart;
	private final List<String> shouldStop;
	private final List<Integer> defaultStart;
	private final List<Integer> defaultStop;
	private final String description;
	private final String shortDescription;


	/**
	 * Lists are stored by reference, not copied, so later changes to a list passed to the builder
	 * show through. The default runlevel lists are the shared public constants.
	 */
	private LsbScriptSettings( Builder b )
	{
		this.provides = b.provides;
		this.requiredStart = b.requiredStart;
		this.requiredStop = b.requiredStop;
		this.shouldStart = b.shouldStart;
		this.shouldStop = b.shouldStop;
		this.defaultStart = b.defaultStart;
		this.defaultStop = b.defaultStop;
		this.description = b.description;
		this.shortDescription = b.shortDescription;
	}


	/**
	 * Имена сервисов, им удовлетворяемые.
	 *
	 * @return имена сервисов
	 */
	public List<String> getProvides()
	{
		return provides;
	}

	/**
	 * Имена сервисов, обязательных для запуска сервиса.
	 *
	 * @return имена сервисов
	 */
	public List<String> getRequiredStart()
	{
		return requiredStart;
	}

	/**
	 * Имена сервисов, обязательных при остановке сервиса.
	 *
	 * @return имена сервисов
	 */
	public List<String> getRequiredStop()
	{
		return requiredStop;
	}

	/**
	 * Имена сервисов, желательных для запуска сервиса.
	 *
	 * @return имена сервисов
	 */
	public List<String> getShouldStart()
	{
		return shouldStart;
	}

	/**
	 * Имена сервисов, желательных при остановке сервиса.
	 *
	 * @return имена сервисов
	 */
	public List<String> getShouldStop()
	{
		return shouldStop;
	}

	/**
	 * Runlevels по умолчанию, на которых запускается сервис.
	 *
	 * @return runlevels
	 */
	public List<Integer> getDefaultStart()
	{
		return defaultStart;
	}

	/**
	 * Runlevels по умолчанию, на которых останавливается сервис.
	 *
	 * @return runlevels
	 */
	public List<Integer> getDefaultStop()
	{
		return defaultStop;
	}

	/**
	 * Длинное описание сервиса.
	 *
	 * @return описание сервиса
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Короткое описание сервиса.
	 *
	 * @return описание сервиса
	 */
	public String getShortDescription()
	{
		return shortDescription;
	}


	public static final class Builder
	{
		/**
		 * provides has no default and build() does not check it, so it stays null unless set.
		 * Every other field has a default.
		 */
		private List<String> provides;
		private List<String> requiredStart = Collections.emptyList();
		private List<String> requiredStop = Collections.emptyList();
		private List<String> shouldStart = Collections.emptyList();
		private List<String> shouldStop = Collections.emptyList();
		/**
		 * The defaults start on 3, 4, 5 and stop on 0, 1, 2, 6. Together they cover runlevels 0–6
		 * with no overlap.
		 */
		private List<Integer> defaultStart = DEFAULT_RUNLEVELS;
		private List<Integer> defaultStop = DEFAULT_RUNLEVELS_OFF;
		/**
		 * Descriptions default to empty strings, so they are null only if explicitly set to null.
		 */
		private String description = "";
		private String shortDescription = "";


		/**
		 * Setters store values exactly as given, null included, replacing the defaults.
		 */
		@Nonnull
		public Builder setProvides( List<String> provides )
		{
			this.provides = provides;
			return this;
		}

		@Nonnull
		public Builder setRequiredStart( List<String> requiredStart )
		{
			this.requiredStart = requiredStart;
			return this;
		}

		@Nonnull
		public Builder setRequiredStop( List<String> requiredStop )
		{
			this.requiredStop = requiredStop;
			return this;
		}

		@Nonnull
		public Builder setShouldStart( List<String> shouldStart )
		{
			this.shouldStart = shouldStart;
			return this;
		}

		@Nonnull
		public Builder setShouldStop( List<String> shouldStop )
		{
			this.shouldStop = shouldStop;
			return this;
		}

		@Nonnull
		public Builder setDefaultStart( List<Integer> defaultStart )
		{
			this.defaultStart = defaultStart;
			return this;
		}

		@Nonnull
		public Builder setDefaultStop( List<Integer> defaultStop )
		{
			this.defaultStop = defaultStop;
			return this;
		}

		@Nonnull
		public Builder setDescription( String description )
		{
			this.description = description;
			return this;
		}

		@Nonnull
		public Builder setShortDescription( String shortDescription )
		{
			this.shortDescription = shortDescription;
			return this;
		}

		@Nonnull
		public LsbScriptSettings build()
		{
			// No validation: any field may be null or empty if a setter was given one.
			return new LsbScriptSettings( this );
		}
	}

}
