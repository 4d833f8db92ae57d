/*
 * Contract for a process-wide source of the Grid and of the configuration used to create it.
 */
package io.summa.coligo.grid;

import android.content.Context;

import io.summa.coligo.grid.configuration.Configuration;

public interface GridProvide {

    Grid obtain(Context applicationContext);

    void setConfiguration(Configuration configuration);

    Configuration getConfiguration();
}
