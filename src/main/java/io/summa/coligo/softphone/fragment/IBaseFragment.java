/*
 * Gives fragments access to the shared Grid instance.
 */
package io.summa.coligo.softphone.fragment;

import io.summa.coligo.grid.Grid;

public interface IBaseFragment {
    Grid getGrid();
}
