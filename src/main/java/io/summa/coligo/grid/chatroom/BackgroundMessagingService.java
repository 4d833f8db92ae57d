/*
 * Sends one chat message from a background job and reports the outcome through a Callback.
 * enqueueSendMessage stores the callback in a static field and enqueues an Intent carrying the
 * chat id and text. onHandleWork gets the Grid, subscribes a listener, and opens the chat. When
 * the chat opens, it sends the text. It then waits on a latch until the same text comes back as an
 * added message, an error arrives, or the timeout passes. It always closes the chat and
 * unsubscribes before returning. The static callback is shared by every job and is cleared in
 * onDestroy.
 */
package io.summa.coligo.grid.chatroom;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.JobIntentService;

import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.error.GridError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BackgroundMessagingService extends JobIntentService {

    static final String TAG = BackgroundMessagingService.class.getSimpleName();

    /**
     * Intent extra keys written by enqueueSendMessage and read back in onHandleWork; both sides
     * must use these same constants.
     */
    static final String JOB_CHAT_ID_PARAM = "chat_id_param";
    static final String JOB_MESSAGE_PARAM = "message_param";

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1000;

    /**
     * How long one job waits for the chat to open and the sent message to come back.
     */
    static final long SEND_TIMEOUT_SECONDS = 30;

    /**
     * Static so the job thread can reach the callback passed to enqueueSendMessage; each enqueue
     * call overwrites it, so a job reports to the most recently supplied callback, and onDestroy
     * sets it to null.
     */
    private static Callback listener;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueSendMessage(Context context, String chatId, String message, Callback callback) {
        listener = callback;
        Intent workIntent = new Intent();
        workIntent.putExtra(JOB_CHAT_ID_PARAM, chatId);
        workIntent.putExtra(JOB_MESSAGE_PARAM, message);

        // JobIntentService expects one fixed job ID per service class, so every enqueue reuses
        // JOB_ID.
        enqueueWork(context, BackgroundMessagingService.class, JOB_ID, workIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(TAG, "Executing work: " + intent);
        final String chatId = intent.getStringExtra(JOB_CHAT_ID_PARAM);
        final String messageText = intent.getStringExtra(JOB_MESSAGE_PARAM);
        final Grid grid = GridProvider.INSTANCE.obtain(getApplicationContext());
        // A count of one lets the first success or error release the wait; later countDown calls
        // leave it at zero and have no further effect.
        final CountDownLatch done = new CountDownLatch(1);

        final ChatRoomListener adapterListener = new ChatRoomAdapterListener() {
            @Override
            public void onChatOpened(String chatId) {
                Log.e(TAG, "onChatOpened: " + chatId);
                // The message is sent only once the chat has opened, so it goes into the chat that
                // openChat just opened.
                grid.getChatRoomManager().sendMessage(messageText);
                super.onChatOpened(chatId);
            }

            @Override
            public void onChatMessageAdded(ChatMessage message) {
                Log.e(TAG, "onChatMessageAdded: " + message.getChatMessageData().getText());
                // Success is detected by matching the echoed text against the sent text, so any
                // added message in this chat with identical text also counts as the echo.
                if (message.getChatMessageData().getText().equals(messageText)) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    done.countDown();
                }
                super.onChatMessageAdded(message);
            }

            @Override
            public void onChatError(GridError error) {
                Log.e(TAG, "onChatError: " + error.getErrorMessage());
                if (listener != null) {
                    listener.onError();
                }
                done.countDown();
                super.onChatError(error);
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.getErrorMessage());
                if (listener != null) {
                    listener.onError();
                }
                done.countDown();
                super.onError(error);
            }

            @Override
            public void onChatClosed(String chatId) {
                Log.e(TAG, "onChatClosed: " + chatId);
                super.onChatClosed(chatId);
            }
        };

        // Subscribing before openChat ensures the onChatOpened event that triggers the send
        // reaches this listener.
        grid.getChatRoomManager().subscribe(adapterListener);
        grid.getChatRoomManager().openChat(chatId);

        // Waits until the sent message comes back or an error arrives; a round trip that takes
        // longer than SEND_TIMEOUT_SECONDS is reported as an error. Events that arrive after the
        // listener is removed produce no callback from this job.
        try {
            if (!done.await(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS) && listener != null) {
                listener.onError();
            }
        } catch (InterruptedException e) {
            // An interrupted wait makes no callback; execution falls through to the same close and
            // unsubscribe steps as the other paths.
            Log.e(TAG, "onHandleWork: " + e.getMessage());
        }

        Log.i(TAG, "Completed service @ " + SystemClock.elapsedRealtime());

        // Runs on every path after the wait, so the chat opened for this job is not left open and
        // the listener stops receiving events.
        grid.getChatRoomManager().closeChat(chatId);
        grid.getChatRoomManager().unsubscribe(adapterListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared callback when the service is torn down, so later events cannot reach a
        // callback from an earlier enqueue.
        listener = null;
    }

}
