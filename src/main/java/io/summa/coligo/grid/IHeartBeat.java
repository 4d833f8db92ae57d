/*
 * Starts and stops a repeating heartbeat operation.
 */
package io.summa.coligo.grid;

interface IHeartBeat {

    void startHeartBeat(HeartbeatOperation operation);

    void stopHeartBeat();
}
