/*
 * Holds channels in insertion order, at most one per concrete class, and chains them so that each
 * channel subscribes internally to the one before it. Running the stack joins only the first
 * channel. Because GridChannel.onJoin calls join() and onError re-raises the error, success and
 * failure both travel down the chain to the last channel.
 */
package io.summa.coligo.grid.channel;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class ChannelStack implements Runnable {
	private final LinkedList<GridChannel> channels = new LinkedList<>();
	private final String tag = getClass().getSimpleName();
	private final Map<Class<? extends GridChannel>, GridChannel> channelsMap = new LinkedHashMap<>();

	ChannelStack() {
	}

	/**
	 * A second channel of the same class is logged and dropped, so the first instance wins.
	 */
	synchronized void add(GridChannel channel) {
		if (channelsMap.containsKey(channel.getClass())) {
			Log.w(tag,"We are about to channel [ SKIP ]: " + channel);
			return;
		}
		channels.add(channel);
		channelsMap.put(channel.getClass(), channel);
		Log.d(tag, String.format("We are about to channel [ PUT ]: %s , size: %d", channel, channelsMap.size()));
		// The new channel is always last, so index - 1 is its predecessor; the first channel
		// (index 0) has no predecessor to subscribe to.
		int index = channels.indexOf(channel);
		if (index > 0) {
			GridChannel previousChannel = channels.get(index - 1);
			previousChannel.subscribeInternal(channel);
		}
	}

	public GridChannel getChannel(Class<? extends GridChannel> clazz) {
		return channelsMap.get(clazz);
	}

	public GridChannel getLast() {
		return channels.getLast();
	}

	@Override
	public void run() {
		GridChannel firstChannel = channels.get(0);
		if (firstChannel != null) {
			firstChannel.join();
		}
	}
}
