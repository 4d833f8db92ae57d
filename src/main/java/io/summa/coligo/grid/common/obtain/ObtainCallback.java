/*
 * Receives the obtained items of type T as one list.
 */
package io.summa.coligo.grid.common.obtain;

import java.util.List;

public interface ObtainCallback<T> {

	void onData(List<T> data);

}
