/*
 * Contract to register, unregister and check callbacks of type T.
 */
package io.summa.coligo.grid.common;

/**
 * Registration interface
 */
public interface Registration<T> {

    void register(T callback);

    void unregister(T callback);

    boolean isRegistered(T callback);
}
