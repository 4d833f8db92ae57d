/*
 * Builds a Grid from an Android context and a configuration, and refuses to build when no
 * configuration was supplied.
 */
package io.summa.coligo.grid;

import android.content.Context;

import io.summa.coligo.grid.common.Build;
import io.summa.coligo.grid.configuration.Configuration;

class GridFactory implements Build<Grid> {

    private Configuration configuration;
    private Context context;

    GridFactory(Context context) {
        this.context = context;
    }

    GridFactory(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    public Grid build() throws IllegalArgumentException {
        // With the one-argument constructor the configuration stays null, so build always throws
        // here. GridProvider catches this and leaves its grid unset.
        if (configuration == null) {
            throw new IllegalArgumentException("No configuration provided to instantiate Grid");
        }

        return new Grid(context, configuration);
    }
}
