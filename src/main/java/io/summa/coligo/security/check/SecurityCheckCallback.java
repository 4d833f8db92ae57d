package io.summa.coligo.security.check;

/**
 * Receives the result of a {@link SecurityCheck}.
 */
public interface SecurityCheckCallback {

    /**
     * @param compromised true when a sign of a rooted or otherwise unsafe device was found
     */
    void onCheck(boolean compromised);
}
