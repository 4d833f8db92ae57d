package io.summa.coligo.grid.mapper;

import java.util.List;

/**
 * One entry of a diff's added or updated list: the path of the changed element, e.g.
 * ["u1", "presence_code"], and its value.
 *
 * @param <T> type of the value
 */
public class DiffOperationData<T> {

    private List<String> path;
    private T value;

    public List<String> getPath() {
        return path;
    }

    public void setPath(List<String> path) {
        this.path = path;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
