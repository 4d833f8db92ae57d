/*
 * Base for managers that use the Grid; registerGridController stores it in grid for subclasses,
 * and overrides must call super.
 */
package io.summa.coligo.grid;

import androidx.annotation.CallSuper;

import java.security.GeneralSecurityException;

abstract class GridConnectedManager<T, E> extends BaseManager<T,E> implements GridController{
    protected Grid grid;

    @CallSuper
    @Override
    public void registerGridController(Grid grid) throws GeneralSecurityException {

        this.grid = grid;

    }
}
