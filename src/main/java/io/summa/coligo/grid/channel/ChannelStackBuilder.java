/*
 * Collects channel classes, per-class callbacks and listeners, a socket provider and dependency
 * providers. build() then creates one instance per class by reflection, configures it, and adds it
 * to a ChannelStack in the order the classes were appended. Configuration is applied inside
 * instantiate, so anything registered after build() never reaches the channels. Stack listeners go
 * only to the last channel. Since every channel re-raises its predecessor's join and error, those
 * listeners hear when the whole chain has joined or when any earlier link failed.
 */
package io.summa.coligo.grid.channel;

import android.util.Log;
import android.util.Pair;

import io.summa.coligo.grid.SocketProvider;
import io.summa.coligo.grid.phoenix.IMessageCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelStackBuilder {
	private final String tag = ChannelStackBuilder.class.getSimpleName();
	/**
	 * Appended classes in order; channel() keeps them unique, which build() relies on when it
	 * finds the last class with indexOf.
	 */
	private final List<Class<? extends GridChannel>> channels;
	private SocketProvider socketProvider;
	private Set<ChannelStackListener> stackListeners = new HashSet<>();
	/**
	 * Per-class callbacks keyed by event name; a later callback for the same name replaces the
	 * earlier one.
	 */
	private final Map<Class<? extends GridChannel>, Map<String, IMessageCallback>> callbacks = new LinkedHashMap<>();
	/**
	 * Per-class listeners in a HashSet, so adding the same listener twice keeps it once.
	 */
	private final Map<Class<? extends GridChannel>, Set<ChannelListener>> channelListeners = new HashMap<>();
	/**
	 * Copied into every channel built, keyed by the class a channel asks getDependency for.
	 */
	private HashMap<Class,GridChannelDependencyProvider> dependencyProviders = new HashMap<>();

	public ChannelStackBuilder() {
		channels = new LinkedList<>();
	}

	/**
	 * A repeated class throws IllegalStateException and null throws IllegalArgumentException. Call
	 * order sets stack order: channel(A).channel(B) makes B join only after A has joined.
	 */
	public ChannelStackBuilder channel(Class<? extends GridChannel> channelClass) throws IllegalStateException, IllegalArgumentException {
		if (channels.contains(channelClass)) {
			throw new IllegalStateException("Channel already appended: " + channelClass);
		} else if (channelClass != null) {
			channels.add(channelClass);
			return this;
		} else {
			throw new IllegalArgumentException("Channel cannot be null.");
		}
	}

	/**
	 * The pair's first element is the event name and its second is the handler; the handler is
	 * bound on the channel only after it joins.
	 */
	public ChannelStackBuilder addMessageCallback(Class<? extends GridChannel> channelClazz, Pair<String,IMessageCallback> callback){
		Map<String, IMessageCallback> callbacks = this.callbacks.get(channelClazz);
		if(callbacks == null){
			callbacks = new LinkedHashMap<>();
			this.callbacks.put(channelClazz,callbacks);
		}
		callbacks.put(callback.first,callback.second);
		return this;
	}

	public ChannelStackBuilder addChannelListener(Class<? extends GridChannel> channelClazz, ChannelListener listener){
		Set<ChannelListener> channelListeners = this.channelListeners.get(channelClazz);
		if(channelListeners == null){
			channelListeners = new HashSet<>();
			this.channelListeners.put(channelClazz, channelListeners);
		}
		channelListeners.add(listener);
		return this;
	}

	public ChannelStackBuilder addStackListener(ChannelStackListener listener) {
		stackListeners.add(listener);
		return this;
	}

	/**
	 * The provider can be set only once and is handed to every channel. Without one, each
	 * channel's join reports a CHANNEL_ERROR instead of connecting.
	 */
	public ChannelStackBuilder socketProvider(SocketProvider provider) throws IllegalStateException, IllegalArgumentException {
		if (socketProvider != null) {
			throw new IllegalStateException("Socket provider is already assigned to builder");
		} else if (provider != null) {
			socketProvider = provider;
			return this;
		} else {
			throw new IllegalArgumentException("Socket provider cannot be null.");
		}
	}

	/**
	 * Takes zero or one argument, which is passed to every channel's constructor; two or more
	 * throw IllegalArgumentException. Reflection failures from instantiate propagate, and no stack
	 * is returned.
	 */
	public ChannelStack build(Object... invokerParameter) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
		if(invokerParameter != null && invokerParameter.length > 1){
			throw new IllegalArgumentException("Only 1 invoker parameter acceptable.");
		}
		Log.v(tag,"We are about to channel [ BUILD STACK ]: " + this);
		ChannelStack stack = new ChannelStack();
		GridChannel channel;
		for (Class<? extends GridChannel> c : channels) {
			channel = instantiate(c, invokerParameter);
			// True only for the final class; for example, of [A, B, C] only C receives the stack
			// listeners.
			if (channels.indexOf(c) == channels.size() - 1) {
				Iterator<ChannelStackListener> iter = stackListeners.iterator();
				while (iter.hasNext()) {
					channel.subscribeInternal(iter.next());
				}
			}
			// add() subscribes this channel to its predecessor, so the predecessor's join triggers
			// this one's.
			stack.add(channel);
		}
		Log.v(tag,"We are about to channel [ STACK ]: " + stack);
		return stack;
	}

	/**
	 * A later registration for the same class replaces the earlier one.
	 */
	public ChannelStackBuilder registerDependencyProvider(Class clazz,GridChannelDependencyProvider provider){
		dependencyProviders.put(clazz,provider);
		return this;
	}

	@SuppressWarnings("unchecked")
	private GridChannel instantiate(Class<? extends GridChannel> channelClazz,Object... invokerParameter) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
		if(invokerParameter != null && invokerParameter.length > 1){
			throw new IllegalArgumentException("Only 1 invoker parameter acceptable.");
		}
		GridChannel channel;
		if(invokerParameter == null || invokerParameter.length == 0){
			// Uses the first constructor that getConstructors() reports, and that method lists
			// public constructors only. With no parameter that constructor must take no arguments;
			// with one parameter it must take exactly one.
			channel = (GridChannel) channelClazz.getConstructors()[0].newInstance();
		} else{
			channel = (GridChannel) channelClazz.getConstructors()[0].newInstance(invokerParameter[0]);
		}
		// Null when socketProvider() was never called; join then takes its error branch.
		channel.setSocketProvider(socketProvider);
		for(Class clazz : dependencyProviders.keySet()){
			channel.registerDependencyProvider(clazz,dependencyProviders.get(clazz));
		}

		Map<String, IMessageCallback> channelCallbacks = callbacks.get(channelClazz);
		if (channelCallbacks != null) {
			for (Map.Entry<String, IMessageCallback> callback : channelCallbacks.entrySet()) {
				channel.addCallback(callback.getKey(), callback.getValue());
			}
		}
		// Listeners are subscribed internally, so they hear the JOINED and ERROR events raised by
		// join().
		Set<ChannelListener> listeners = channelListeners.get(channelClazz);
		if (listeners != null) {
			for (ChannelListener listener : listeners) {
				channel.subscribeInternal(listener);
			}
		}

		return channel;
	}
}
