/*
 * Contract for a yes-or-no check of one entity of type T.
 */
package io.summa.coligo.grid.common;

/**
 * Validation object
 */
public interface Validation<T> {

    public boolean validate(T entity);
}
