package io.summa.coligo.grid.database;

/**
 * Persistable entity abstraction.
 *
 * @param <T> type returned when populated with data from a {@link GridEntityDTO}
 */
public interface Persistable<T> {

    /**
     * Gets identifier for the grid.
     *
     * @return grid entity identifier
     */
    String getIdentifier();

    /**
     * Serializes grid entity represented by {@link Persistable} entity to {@link GridEntityDTO}.
     *
     * @return grid-compatible data transfer object
     */
    GridEntityDTO serialize();

    /**
     * Instantiates data transfer object.
     *
     * @return {@link GridEntityDTO} transfer object
     */
    GridEntityDTO instantiate();

    /**
     * Gets entity's UUID.
     *
     * @return uuid string
     */
    String getUuid();

    /**
     * Populates database entity with data from dto.
     *
     * @param dto data transfer object
     * @return populated database entity
     */
    T populateWithData(GridEntityDTO dto);

}
