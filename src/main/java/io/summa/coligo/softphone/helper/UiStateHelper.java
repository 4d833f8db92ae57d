package io.summa.coligo.softphone.helper;

import java.util.Stack;

/**
 * Back stack of enum UI states with the default state at the bottom. Callers never see it empty,
 * because every read refills it with the default.
 */
public class UiStateHelper<T extends Enum<T>> {

    private T mDefaultState;
    private Stack<T> mUiStates = new Stack<>();


    public UiStateHelper(T defaultNavigationState) {
        mDefaultState = defaultNavigationState;
        mUiStates.push(mDefaultState);
    }

    /**
     * Clear the backstack and add default navigation state.
     *
     * @return default navigation state.
     */
    public T resetToDefault() {
        if (mUiStates == null) {
            mUiStates = new Stack<>();
        }
        mUiStates.clear();
        return mUiStates.push(mDefaultState);
    }

    /**
     * Remove navigation states from the backstack which are the same as the current navigation
     * state.
     * If backstack is empty it resets it to the default.
     *
     * @return previous navigation state.
     */
    public T pop() {
        if (mUiStates == null || mUiStates.empty()) {
            resetToDefault();
        }

        T currentUiState = mUiStates.peek();
        // Removes every consecutive entry equal to the current state. For example, [D, A, B]
        // returns A, while [D] empties, is reset and returns D.
        while (!mUiStates.empty() && currentUiState == mUiStates.peek()) {
            mUiStates.pop();
        }

        // We cannot get an empty navigation backstack
        if (mUiStates.empty()) {
            resetToDefault();
        }
        return mUiStates.peek();
    }

    /**
     * Push a navigation state in the backstack.
     * If backstack is empty it resets it to the default.
     *
     * @param uiState navigation state which should be pushed.
     * @return pushed navigation state.
     */
    public T push(T uiState) {
        if (mUiStates == null || mUiStates.empty()) {
            resetToDefault();
        }

        // Pushing the current state again changes nothing, so no two adjacent entries are ever
        // equal.
        if (mUiStates.peek() == uiState) {
            return uiState;
        }

        return mUiStates.push(uiState);
    }

    /**
     * Returns current navigation state.
     * If backstack is empty it resets it to the default.
     *
     * @return current navigation state.
     */
    public T peek() {
        if (mUiStates == null || mUiStates.empty()) {
            resetToDefault();
        }
        return mUiStates.peek();
    }
}
