/*
 * Accepts a builder only when both its main and meetings endpoints are non-null; their contents
 * are not checked.
 */
package io.summa.coligo.grid.configuration;

import io.summa.coligo.grid.common.Validation;

@SuppressWarnings("WeakerAccess")
public class ConfigurationValidation implements Validation<ConfigurationBuilder> {

	@Override
	public boolean validate(ConfigurationBuilder builder) {

		return builder.getMain() != null && builder.getMeetings() != null;

	}

}
