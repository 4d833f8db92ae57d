/*
 * Declares callbacks for an Android Context being created and destroyed.
 */
package io.summa.coligo.grid.context;

import android.content.Context;

public interface ContextLifecycle {

	void onContextCreate(Context context);

	void onContextDestroy();

}
