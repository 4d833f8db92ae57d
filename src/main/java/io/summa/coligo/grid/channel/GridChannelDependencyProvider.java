package io.summa.coligo.grid.channel;

/**
 * Supplies an object that a channel fetches by class key through getDependency.
 */
public interface GridChannelDependencyProvider {
	Object getDependency();
}
