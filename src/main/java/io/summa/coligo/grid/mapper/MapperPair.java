/*
 * A mutable key and value holder. The value stays null until setValue is called, and the key can
 * be replaced after construction.
 */
package io.summa.coligo.grid.mapper;

/**
 * A flattened key and its string value, e.g. "download.port" -> "443".
 */
public class MapperPair {

    private String key;
    private String value;

    public MapperPair(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
