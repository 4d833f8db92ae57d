/*
 * Base class for one channel on a shared socket. join() asks the socket provider for a channel
 * built from getName() and getJoinPayload(), then turns the server's ok or error reply into a
 * JOINED or ERROR event for internal subscribers. On JOINED, the callbacks queued through
 * addCallback are bound to the live channel before anyone is told. Each channel is also a
 * ChannelListener: one subscribed to another joins when that one joins and re-raises its errors,
 * which is how ChannelStack chains joins. Subclasses supply the name, API version, error codes and
 * push.
 */
package io.summa.coligo.grid.channel;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import io.summa.coligo.grid.BaseManager;
import io.summa.coligo.grid.SocketProvider;
import io.summa.coligo.grid.base.EmptyJoinParams;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.mapper.EmptyJoinParamsMapper;
import io.summa.coligo.grid.phoenix.Channel;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GridChannel extends BaseManager<ChannelListener, ChannelEvent> implements ChannelSubscription, ChannelListener {
	/**
	 * Null until join() obtains a channel. Each join replaces it with a new channel object.
	 */
	protected Channel channel;
	protected SocketProvider socketProvider;
	/**
	 * Callbacks queued before joining and bound to the channel on each JOINED. A HashMap, so
	 * binding order is not the order in which they were added.
	 */
	private final Map<String, IMessageCallback> callbacks = new HashMap<>();
	protected String tag = getClass().getSimpleName();
	private HashMap<Class,GridChannelDependencyProvider> dependencyProviders = new HashMap<>();
	protected ExecutorService executor = Executors.newSingleThreadExecutor();
	protected GridChannel(){}

	/**
	 * Re-raises an upstream channel's error to this channel's own internal subscribers, so a
	 * failure early in a stack reaches the stack listeners at the end.
	 */
	@Override
	public void onError(GridError error) {
		Log.d(tag, "onError() called with: error = [" + error + "]");
		notifyInternalObservers(ChannelEvent.ERROR, error);
	}

	/**
	 * The upstream envelope is ignored; the predecessor's join only triggers this channel's own
	 * join.
	 */
	@Override
	public void onJoin(Envelope envelope) {
		Log.d(tag, "onJoin() called");
		join();
	}

	@Override
	protected final void notifyObservers(ChannelEvent event, Object... params) {
		for (ChannelListener obs : mSubscriberList) {
			handleEvent(event, obs, params);
		}
	}

	@Override
	protected final void notifyInternalObservers(ChannelEvent event, Object... params) {
		// Callbacks are bound before subscribers are notified, so a downstream channel cannot
		// start joining before this channel's handlers are in place.
		if (event.getEvent() == ChannelEvent.JOINED.getEvent()) {
			setUpListeners();
		}
		for (ChannelListener obs : mSubscriberInternalList) {
			handleEvent(event, obs, params);
		}
	}

	/**
	 * Only the JOINED and ERROR codes are handled; other codes reach no listener method. A missing
	 * param is replaced by an empty Envelope or a generic CHANNEL_ERROR naming the channel.
	 */
	protected void handleEvent(ChannelEvent event, ChannelListener obs, Object[] params) {
		if (event.getEvent() == ChannelEvent.JOINED.getEvent()) {
			if (params != null && params.length > 0) {
				obs.onJoin((Envelope) params[0]);
			} else {
				obs.onJoin(new Envelope());
			}
		} else if (event.getEvent() == ChannelEvent.ERROR.getEvent()) {
			if (params != null && params.length > 0) {
				obs.onError((GridError) params[0]);
			} else {
				obs.onError(ErrorBuilder.transform(ErrorType.CHANNEL_ERROR,"Error with channel: " + channel));
			}
		}
	}

	/**
	 * Three outcomes: the server replies ok and JOINED is raised; the server replies error, or
	 * chan/join throws, and ERROR is raised with the transformed reply or getIoErrorCode(); there
	 * is no provider or socket, and ERROR is raised with getErrorCode().
	 */
	public void join() {
		Log.v(tag,"We are about to channel [ JOIN ]: " + getName());
		if (socketProvider != null && socketProvider.obtain() != null) {
			channel = socketProvider.obtain().chan(getName(), getJoinPayload());
			try {
				channel.join()
						.receive("ok", new IMessageCallback() {
							@Override
							public void onMessage(Envelope envelope) {
								Log.d(tag, "join() onMessage() called with: envelope = [" + envelope.toString() + "]");
								// No params are passed here, so downstream onJoin receives an
								// empty Envelope, not this reply.
								notifyInternalObservers(ChannelEvent.JOINED);
							}
						})
						.receive("error", new IMessageCallback() {
							@Override
							public void onMessage(Envelope envelope) {
								notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.transform(envelope));
							}
						});

			} catch (IOException | IllegalStateException e) {
				Log.e(tag, "join: ", e);
				notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getIoErrorCode()));
			}
		} else {
			notifyInternalObservers(ChannelEvent.ERROR, ErrorBuilder.build(ErrorType.CHANNEL_ERROR, getErrorCode()));
		}
	}

	/**
	 * Makes this channel join whenever the dependency joins, and re-raise the dependency's errors.
	 */
	public void dependOn(GridChannel dependency) {
		dependency.subscribeInternal(this);
	}

	/**
	 * Pushes message to specified <code>channel</code> with specified
	 * <code>eventName</code>
	 *
	 * @param eventName event name to push on channel
	 * @param payload   message payload node
	 * @param callback  subscribe a callback for realization of receive(status,
	 *                  callable)
	 */
	public abstract void push(final String eventName, final JsonNode payload, final PushCallback callback) throws IllegalStateException, IllegalArgumentException;

	protected abstract String getIoErrorCode();
	protected abstract String getErrorCode();
	public abstract String getName();
	public abstract String getChannelApiVersion();

	/**
	 * A second callback under the same name replaces the first.
	 */
	void addCallback(String callbackName,IMessageCallback callback){
		callbacks.put(callbackName,callback);
	}

	void setSocketProvider(SocketProvider socketProvider){
		this.socketProvider = socketProvider;
	}

	/**
	 * Runs on every JOINED, so after a rejoin all callbacks are registered again on the new
	 * channel object.
	 */
	private void setUpListeners() {
		for (Map.Entry<String,IMessageCallback>callback : callbacks.entrySet()){
			Log.d(tag,"Listener, register: " + callback.getKey());
			channel.on(callback.getKey(),callback.getValue());
		}
	}

	/**
	 * Default payload with only the API version; subclasses can override it to send more.
	 */
	protected JsonNode getJoinPayload(){
		EmptyJoinParams emptyJoinParams = new EmptyJoinParams(getChannelApiVersion());
		return EmptyJoinParamsMapper.MAP.toJson(emptyJoinParams);
	}

	/**
	 * Asks the provider on every call and returns null when no provider is registered for the
	 * class.
	 */
	protected Object getDependency(Class clazz){
		GridChannelDependencyProvider provider = dependencyProviders.get(clazz);
		if(provider != null){
			return provider.getDependency();
		}
		return null;
	}

	/**
	 * Replaces any provider already registered for the class.
	 */
	public void registerDependencyProvider(Class clazz,GridChannelDependencyProvider provider){
		dependencyProviders.put(clazz,provider);
	}
}
