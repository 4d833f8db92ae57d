/*
 * Receives call pushes with no payload and chat pushes with a parsed message model.
 */
package io.summa.coligo.softphone.notification;

public interface PushNotificationCallback {

    void onCallPushNotificationReceived();

    void onChatPushNotificationReceived(PushNotificationChatModel message);
}
