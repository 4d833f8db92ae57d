package io.summa.coligo.grid;

public interface IConnectivityInfo {
    /**
     * Retrieves the state of the network.
     */
    boolean isNetworkConnected();
}
