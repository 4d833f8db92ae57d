/*
 * Contract for caching, loading and persisting the single DiffVersion record.
 */
package io.summa.coligo.grid.diff;

interface IDiffVersionProvider {
	boolean insertVersion(DiffVersion diffVersion);

	boolean updateVersion(DiffVersion diffVersion);

	boolean deleteVersions();

	DiffVersion getDiffVersion();

	DiffVersion obtain();
}
