/*
 * Immutable holder of the service name, account, password and binary path used to create a Windows
 * service. A mutable Builder collects the values and build copies each field as it stands, with no
 * validation. The user and password may stay null.
 */
package com._1c.chassis.app.instance.operations.os.service;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

/**
 * Параметры для создания сервиса через <code>sc create</code>
 */
public final class ScCreateParams
{

	@Nonnull
	public static Builder builder()
	{
		return new Builder();
	}


	private final String serviceName;
	private final String user;
	private final String password;
	private final String binPath;


	private ScCreateParams( Builder b )
	{
		this.serviceName = b.serviceName;
		this.user = b.user;
		this.password = b.password;
		this.binPath = b.binPath;
	}


	@Nonnull
	public String getServiceName()
	{
		return serviceName;
	}

	@Nullable
	public String getUser()
	{
		return user;
	}

	@Nullable
	public String getPassword()
	{
		return password;
	}

	@Nonnull
	public String getBinPath()
	{
		return binPath;
	}


	/**
	 * Setters overwrite silently, so the last call wins; a builder can be reused, each build
	 * producing a new object from its current fields.
	 */
	public static final class Builder
	{

		private String serviceName;
		private String user;
		private String password;
		private String binPath;


		public Builder setServiceName( String serviceName )
		{
			this.serviceName = serviceName;
			return this;
		}

		public Builder setUser( @Nullable String user )
		{
			this.user = user;
			return this;
		}

		public Builder setPassword( @Nullable String password )
		{
			this.password = password;
			return this;
		}

		public Builder setBinPath( String binPath )
		{
			this.binPath = binPath;
			return this;
		}

		/**
		 * Any field never set, including service name and binary path, arrives in the result as
		 * null.
		 */
		public ScCreateParams build()
		{
			return new ScCreateParams( this );
		}

	}

}
