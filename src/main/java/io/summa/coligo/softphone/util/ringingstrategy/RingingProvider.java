/*
 * A single enum instance that holds the current RingingStrategy and one executor. initialize
 * builds a new DefaultRingingStrategy on that executor, reset simply calls initialize again, and
 * set replaces the strategy with any implementation. get returns null until initialize or set has
 * run.
 */
package io.summa.coligo.softphone.util.ringingstrategy;

import android.content.Context;

import io.summa.coligo.grid.concurrency.TaskExecutor;

import java.util.concurrent.Executor;

public enum RingingProvider implements RingingProvide {

    INSTANCE {

        private RingingStrategy ringingStrategy;
        private Executor executor;

        {
            // Created once per enum instance; every strategy built by initialize shares it.
            executor = TaskExecutor.getNewInstance(1);
        }

        @Override
        public synchronized void initialize(Context context) throws IllegalStateException {
            ringingStrategy = new DefaultRingingStrategy(context, executor);
        }

        @Override
        public RingingStrategy get() {
            return ringingStrategy;
        }

        @Override
        public void set(RingingStrategy ringingStrategy) {
            this.ringingStrategy = ringingStrategy;
        }

        @Override
        public void reset(Context context) {
            initialize(context);
        }
    };
}
