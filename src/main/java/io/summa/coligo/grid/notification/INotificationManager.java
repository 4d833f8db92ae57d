/*
 * Subscribes to and unsubscribes from push notifications for a named service.
 */
package io.summa.coligo.grid.notification;

public interface INotificationManager {

    void subscribeToService(String service);

    void unsubscribeFromService(String service);

}
