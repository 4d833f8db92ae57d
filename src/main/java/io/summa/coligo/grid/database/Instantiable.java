package io.summa.coligo.grid.database;

/**
 * Instantiable.
 *
 * @param <T> type of the created instance
 */
interface Instantiable<T> {

    /**
     * Creates an instance.
     *
     * @return created instance
     */
    T instantiate();

}
