/*
 * Channel that joins once an auth connection reports connected; the connecting and disconnected
 * callbacks do nothing.
 */
package io.summa.coligo.grid.channel;

import io.summa.coligo.grid.auth.AuthListener;

public abstract class GridAuthChannel extends GridChannel implements AuthListener {
	@Override
	public void onConnected() {
		join();
	}

	@Override
	public void onConnecting() {

	}

	@Override
	public void onDisconnected() {

	}
}
