/*
 * Collects the main and meetings endpoints through chained setters and builds a Configuration only
 * after ConfigurationValidation accepts this builder; the setters may be called in any order and
 * repeated, with the last value kept.
 */
package io.summa.coligo.grid.configuration;

import io.summa.coligo.grid.common.Build;

public class ConfigurationBuilder implements Build<Configuration> {

	private final ConfigurationValidation validation;

	private Endpoint main;

	private Endpoint meetings;

	{
		validation = new ConfigurationValidation();
	}

	public ConfigurationBuilder setMainEndpoint(Endpoint endpoint) {

		this.main = endpoint;

		return this;

	}

	public ConfigurationBuilder setMeetingsEndpoint(Endpoint endpoint) {

		this.meetings = endpoint;

		return this;

	}

	@Override
	public Configuration build() throws IllegalArgumentException {

		// An unset endpoint fails validation, so build throws IllegalArgumentException with this
		// builder's toString in the message.
		if (!validation.validate(this)) {

			throw new IllegalArgumentException(String.format("Invalid configuration provided: %s", this));

		}

		return new Configuration(main, meetings);

	}

	/**
	 * Throws NullPointerException if called before a main endpoint is set.
	 */
	boolean isSsl() {

		return main.isSsl();

	}

	Endpoint getMain() {

		return main;

	}

	Endpoint getMeetings() {

		return meetings;

	}

	@Override
	public String toString() {

		return "ConfigurationBuilder{" +
				", main=" + main +
				", meetings=" + meetings +
				", hashCode=" + hashCode() +
				'}';
	}

}
