/*
 * Registers this device for server push notifications over the grid's notification channel. When
 * the channel is joined, it subscribes the chat service, and also the call service if calls are
 * enabled. Each subscription first fetches the Firebase Cloud Messaging registration token
 * asynchronously, and only then pushes a "subscribe" message carrying the service, the token and
 * the vendor. Unsubscribing needs no token and pushes "unsubscribe" directly. The manager raises
 * no observer events of its own; the outcomes of both pushes are only logged.
 */
package io.summa.coligo.grid;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.notification.INotificationManager;
import io.summa.coligo.grid.notification.NotificationSubscribeMapper;
import io.summa.coligo.grid.phoenix.Envelope;

public class NotificationManager extends GridConnectedManager<Void, Void> implements INotificationManager, ChannelStackListener {

    /**
     * Platform tag placed in every subscribe payload next to the service ID and the token.
     */
    public static final String VENDOR = "android";

    public static final String TAG = NotificationManager.class.getSimpleName();

    /**
     * Empty, like notifyInternalObservers below: with Void type parameters this manager has no
     * event type to dispatch.
     */
    @Override
    protected void notifyObservers(Void aVoid, Object... objects) {
        // Do nothing
    }

    @Override
    protected void notifyInternalObservers(Void aVoid, Object... objects) {
        // Do nothing
    }

    /**
     * The Void-based subscribe does nothing; services are subscribed by ID through
     * subscribeToService.
     */
    @Override
    @Deprecated
    public void subscribe(Void aVoid) {
    }

    @Override
    @Deprecated
    public void unsubscribe(Void aVoid) {
        super.unsubscribe(aVoid);
    }

    @Override
    public void onError(GridError gridError) {
        Log.e(TAG, "onError: ");
    }

    /**
     * Subscriptions are sent from the channel join callback, so they go out again each time the
     * channel is joined. CALL is requested only when the call manager reports calls enabled, while
     * CHAT is requested on every join.
     */
    @Override
    public void onJoin(Envelope envelope) {
        Log.d(TAG, "onJoin: ");
        if (grid.getCallManager().callsEnabled()) {
            Log.v(TAG, "subscribeToService: CALL, onJoin");
            grid.getNotificationManager().subscribeToService(SERVICE.CALL);
        }
        Log.v(TAG, "subscribeToService: CHAT, onJoin");
        grid.getNotificationManager().subscribeToService(SERVICE.CHAT);
    }


    /**
     * Returns before anything is sent; the subscribe push happens later in the Task completion
     * callback, once the FCM token is known. The service ID is copied into a final local so the
     * anonymous listeners can capture it.
     */
    @Override
    public void subscribeToService(String serviceId) {
        final String service = serviceId;

        Log.d(TAG, "subscribe() called with service = " + service);

        OnSuccessListener successListener = new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String tokenFCM) {
                Log.d(TAG, "subscribe() called with token = " + tokenFCM);
                subscribeCommand(service, tokenFCM);
            }
        };


        OnCompleteListener completeListener = new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed token fetch ends here: nothing is pushed, and the caller gets no signal
                // beyond the warning log.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }
                String token = task.getResult();
                Log.d(TAG, "subscribe() called with token (2) = " + token);

                subscribeCommand(service, token);
            }
        };


        // The completion listener attached here handles both outcomes of the token request, so a
        // subscribe push follows only a successful fetch.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(completeListener);
    }


    /**
     * No token is needed to unsubscribe, so the push is issued without waiting on Firebase. A null
     * serviceId is passed through and selects a different payload (see unsubscribeCommand).
     */
    @Override
    public void unsubscribeFromService(String serviceId) {


        Log.d(TAG, "unsubscribe() called with: service = [" + serviceId + "]");

        unsubscribeCommand(serviceId);


    }


    /**
     * Builds the payload from the service, the token and the fixed android vendor, then pushes it
     * as the "subscribe" event. The callback only logs success or the GridError, so a failure is
     * neither retried nor reported to callers.
     */
    private void subscribeCommand(final String service, final String tokenFCM) {
        JsonNode node = NotificationSubscribeMapper.mapNotificationSubscribe(service, tokenFCM, VENDOR);

        Log.v(TAG, "Command NOTIFICATION: SUBSCRIBE [ START ]");

        PushCallback subscribeCallback = new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command NOTIFICATION: SUBSCRIBE [ OK ]");
            }

            @Override
            public void onError(GridError gridError) {
                Log.v(TAG, "Command NOTIFICATION: SUBSCRIBE [ FAILURE ]");
                Log.e(TAG, "onError: " + gridError.toString());
            }
        };
        grid.getNotificationChannelInternal().push("subscribe", node, subscribeCallback);
    }

    private void unsubscribeCommand(String service) {

        JsonNode jsonNode;

        // A null service selects the mapper overload that takes no service; a non-null ID goes
        // into a per-service unsubscribe payload.
        if (service == null) {
            jsonNode = NotificationSubscribeMapper.mapNotificationUnsubscribe();
        } else {
            jsonNode = NotificationSubscribeMapper.mapNotificationUnsubscribe(service);
        }

        Log.v(TAG, "Command NOTIFICATION:UNSUBSCRIBE [ START ]");
        grid.getNotificationChannelInternal().push("unsubscribe", jsonNode, new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command NOTIFICATION:UNSUBSCRIBE [ OK ]");
            }

            @Override
            public void onError(GridError gridError) {
                Log.v(TAG, "Command NOTIFICATION:UNSUBSCRIBE [ FAILURE ]");
                Log.e(TAG, "onError: " + gridError.toString());
            }
        });
    }

    /**
     * String IDs accepted by subscribeToService and unsubscribeFromService; onJoin uses both.
     */
    public static class SERVICE {
        public static final String CALL = "call";
        public static final String CHAT = "chat";
    }


}
