/*
 * Holds an endpoint's URL, name, SSL flag and SSL hash in final fields, each set once by one of
 * the two constructors.
 */
package io.summa.coligo.grid.configuration;

public class Endpoint {

	private final String url;

	private final String name;

	private final boolean ssl;

	private final String sslHash;

	public Endpoint(String url, String name, boolean ssl, String sslHash) {

		this.url = url;

		this.name = name;

		this.ssl = ssl;

		this.sslHash = sslHash;

	}

	/**
	 * Fills sslHash with a fixed non-null default, so getSslHash never returns null for endpoints
	 * built this way.
	 */
	public Endpoint(String url, String name, boolean ssl) {

		this.url = url;

		this.name = name;

		this.ssl = ssl;

		this.sslHash = "";

	}

	public String getUrl() {

		return url;

	}

	public String getName() {

		return name;

	}

	public boolean isSsl() {

		return ssl;

	}

	public String getSslHash() {

		return sslHash;

	}

	@Override
	public String toString() {
		return "Endpoint{" +
				"url='" + url + '\'' +
				", name='" + name + '\'' +
				", ssl=" + ssl +
				", sslHash=" + sslHash +
				", hashCode=" + hashCode() +
				'}';
	}

}
