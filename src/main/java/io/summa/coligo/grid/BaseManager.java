package io.summa.coligo.grid;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Observer base of the managers and channels. Public subscribers get the events meant for the app,
 * internal subscribers (other managers and channels of the SDK) the ones meant for chaining. Both
 * sets keep subscription order and may change while a notify loop iterates them.
 *
 * @param <T> listener type
 * @param <E> event type
 */
public abstract class BaseManager<T, E> {

    protected final Set<T> mSubscriberList = new CopyOnWriteArraySet<>();
    protected final Set<T> mSubscriberInternalList = new CopyOnWriteArraySet<>();

    /**
     * Adding the same listener twice keeps one entry. Null is ignored.
     */
    public void subscribe(T listener) {
        if (listener != null) {
            mSubscriberList.add(listener);
        }
    }

    public void unsubscribe(T listener) {
        if (listener != null) {
            mSubscriberList.remove(listener);
        }
    }

    public void subscribeInternal(T listener) {
        if (listener != null) {
            mSubscriberInternalList.add(listener);
        }
    }

    public void unsubscribeInternal(T listener) {
        if (listener != null) {
            mSubscriberInternalList.remove(listener);
        }
    }

    protected abstract void notifyObservers(E event, Object... objects);

    protected abstract void notifyInternalObservers(E event, Object... objects);
}
