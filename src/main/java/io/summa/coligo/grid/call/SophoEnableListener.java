/*
 * Receives paired notifications when Sopho is enabled or disabled.
 */
package io.summa.coligo.grid.call;

public interface SophoEnableListener {

    void onSophoEnable();
    void onSophoDisable();

}
