/*
 * Implemented by components that are handed the Grid instance they work with.
 */
package io.summa.coligo.grid;

import java.security.GeneralSecurityException;

public interface GridController {
    void registerGridController(Grid grid) throws GeneralSecurityException;
}
