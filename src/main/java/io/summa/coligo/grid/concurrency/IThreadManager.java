/*
 * Declares a single entry point for handing off a Runnable to be run.
 */
package io.summa.coligo.grid.concurrency;

public interface IThreadManager {

	void execute(Runnable runnable);

}
