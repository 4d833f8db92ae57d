package io.summa.coligo.grid.common;

/**
 * Represents a builder for <code>T</code> object
 */
public interface Build<T> {

    /**
     * Build  object
     *
     * @return build instance
     */
    public T build();
}
