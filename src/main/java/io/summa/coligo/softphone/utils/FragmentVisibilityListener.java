package io.summa.coligo.softphone.utils;

/**
 * Interface to pass fragment visibility to its children.
 */
public interface FragmentVisibilityListener {

    /**
     * Called when the visibility of the fragment changes.
     * @param visible is true when the fragment becomes visible, false otherwise.
     */
    void onVisibilityChanged(boolean visible);
}
