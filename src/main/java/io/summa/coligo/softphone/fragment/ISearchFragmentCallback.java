/*
 * Host callbacks for starting a search, changing its query and clearing it.
 */
package io.summa.coligo.softphone.fragment;

public interface ISearchFragmentCallback {
    void onQueryClear();

    void onQueryTextChange(String query);

    void initializeSearch();
}
