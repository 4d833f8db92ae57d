package io.summa.coligo.grid.configuration;

import android.util.Log;

import io.summa.coligo.grid.utils.UrlUtils;

import java.util.LinkedList;
import java.util.List;

public class Configuration {

	private final String tag = Configuration.class.getSimpleName();

	private final Endpoint main;

	private final Endpoint meetings;

	/**
	 * Package-private so instances come from ConfigurationBuilder, which rejects null endpoints.
	 */
	Configuration(Endpoint main, Endpoint meetings) {

		this.main = main;

		this.meetings = meetings;

	}

	/**
	 * Indicates whether security socket layer should be used
	 *
	 * @return <b>true</b> if it should be used
	 */
	public boolean isSsl() {

		// SSL follows the main endpoint only; meetings may differ.
		return main.isSsl();

	}

	public Endpoint getMainEndpoint() {

		return main;

	}

	public Endpoint getMeetingsEndpoint() {

		return meetings;

	}

	/**
	 * Returns an endpoint object that matches the hostname
	 * provided in the URL argument or returns a generic
	 * one if such endpoint does not exist
	 *
	 * @param url to find matching hostname endpoint for
	 *
	 * @return an endpoint matching the hostname or a generic one
	 */
	@SuppressWarnings("ConstantConditions")
	public Endpoint getEndpoint(String url) {

		// Endpoints are tried in getEndpoints() order, so main wins when both share a hostname.
		String hostname = UrlUtils.getHostname(url);

		for (Endpoint endpoint : getEndpoints()) {

			if (UrlUtils.getHostname(endpoint.getUrl()).equals(hostname)) {

				Log.v(tag, String.format("Matching endpoint for: %s: %s", url, endpoint));

				return endpoint;

			}

		}

		Log.w(tag, String.format("No matching endpoint for: %s", url));

		boolean ssl = url.contains("https://") || url.contains("wss://");

		// The fallback uses the URL as its name, has an empty sslHash, and is a new object each
		// call that is never stored.
		return new Endpoint(url, url, ssl);

	}

	/**
	 * Returns a list of all the defined endpoints
	 *
	 * @return a list of all the defined endpoints
	 */
	public List<Endpoint> getEndpoints() {

		// A new list each call, so changing it does not alter this configuration.
		List<Endpoint> endpoints = new LinkedList<>();

		endpoints.add(main);

		endpoints.add(meetings);

		return endpoints;

	}

	@Override
	public String toString() {

		return "Configuration{" +
				"ssl=" + main.isSsl() +
				", main=" + main +
				", meetings=" + meetings +
				'}';

	}

}
