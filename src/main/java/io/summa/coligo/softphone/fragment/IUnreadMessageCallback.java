/*
 * Host callback told the new unread message count.
 */
package io.summa.coligo.softphone.fragment;

public interface IUnreadMessageCallback {
    void unreadCounterUpdated(int count);
}
