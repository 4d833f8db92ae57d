package io.summa.coligo.grid.search;

import java.util.Collection;

/**
 * A searchable implementation provides the ability to search for model
 * objects that match specific search criterias.
 */
public interface Searchable<T> {

    /**
     * Search for model objects.
     * 
     * @param options
     *            Search options.
     * @return A collection of model results.
     * @throws IllegalStateException
     *             Thrown if the data provided within the search mechanism is
     *             illegal.
     * @throws IllegalArgumentException
     *             Thrown if the data acquired by this provider is faulty.
     */
    Collection<T> search(Object... options) throws IllegalStateException,
	    IllegalArgumentException;

    /**
     * Validate an entity based on the search criteria.
     * 
     * @param entity
     *            The entity object.
     * @param options
     *            Search options.
     * @return A boolean flag indicating validity for the entity.
     */
    boolean validate(T entity, Object... options);

}
