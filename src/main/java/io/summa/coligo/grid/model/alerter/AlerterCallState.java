/*
 * Twelve call states, which AlerterUtils.resolveState produces from lowercase strings such as
 * "held" or "three_way".
 */
package io.summa.coligo.grid.model.alerter;

public enum AlerterCallState {
    ORIGINATED,
    OFFERED,
    DELIVERED,
    ESTABLISHED,
    HELD,
    RETRIEVED,
    TRANSFERRED,
    CALLING,
    THREE_WAY,
    CONFERENCE,
    FAILED,
    CLEARED;
}
