/*
 * One heartbeat step; returning false makes HeartBeat stop its timer.
 */
package io.summa.coligo.grid;

interface HeartbeatOperation {

    boolean execute();
}
