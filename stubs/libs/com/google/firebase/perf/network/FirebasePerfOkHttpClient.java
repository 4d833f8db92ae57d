// Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient (firebase-perf, served but needs Kotlin-only parts to run here).
package com.google.firebase.perf.network;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hands the call on to OkHttp; while collection is on, each request's outcome and time are
 * logged instead of being sent.
 */
public final class FirebasePerfOkHttpClient {

    private static final String TAG = "FirebasePerfOkHttp";

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        long start = SystemClock.elapsedRealtime();
        try {
            Response response = call.execute();
            trace(call, response.code(), start);
            return response;
        } catch (IOException e) {
            trace(call, -1, start);
            throw e;
        }
    }

    public static void enqueue(Call call, final Callback callback) {
        final long start = SystemClock.elapsedRealtime();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                trace(call, -1, start);
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                trace(call, response.code(), start);
                callback.onResponse(call, response);
            }
        });
    }

    /**
     * Only the method, URL, status and elapsed time are logged; Firebase Performance also records
     * request and response payload sizes and the content type, which this stub drops.
     */
    private static void trace(Call call, int code, long start) {
        if (FirebasePerformance.getInstance().isPerformanceCollectionEnabled()) {
            Log.d(TAG, call.request().method() + " " + call.request().url() + " -> "
                    + (code < 0 ? "failed" : String.valueOf(code)) + " in " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
