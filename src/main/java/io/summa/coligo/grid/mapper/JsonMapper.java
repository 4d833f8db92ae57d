/*
 * Two-way conversion contract between a type T and a Jackson JsonNode.
 */
package io.summa.coligo.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;

public interface JsonMapper<T> {

    T fromJson(JsonNode json) throws IllegalStateException, IllegalArgumentException;

    JsonNode toJson(T object) throws IllegalStateException, IllegalArgumentException;
}
