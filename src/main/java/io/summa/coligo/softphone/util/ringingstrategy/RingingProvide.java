/*
 * Contract for a holder that creates, returns, replaces and re-creates the current
 * RingingStrategy.
 */
package io.summa.coligo.softphone.util.ringingstrategy;

import android.content.Context;

public interface RingingProvide {

    void initialize(Context context);

    RingingStrategy get();

    void set(RingingStrategy ringingStrategy);

    void reset(Context context);
}
