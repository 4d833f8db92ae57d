/*
 * A singleton that builds and caches one OkHttp client per endpoint URL. Each client has fixed
 * timeouts and no proxy. When the endpoint supplies an SSL hash, the client also pins certificates
 * for the URL's host.
 */
package io.summa.coligo.grid.phoenix;

import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.configuration.Endpoint;
import io.summa.coligo.grid.utils.UrlUtils;

import java.net.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public enum OkHttpClientProvider implements OkHttpClientProvide {
    INSTANCE {

        // Keyed by URL alone, so endpoints that share a URL get the first client built for it,
        // whatever their hash.
        private final ConcurrentHashMap<String, OkHttpClient> clients = new ConcurrentHashMap<>();
        private final String tag = OkHttpClientProvider.class.getSimpleName();

        // Synchronized so two callers cannot build separate clients for the same URL.
        @Override
        public synchronized OkHttpClient obtain(Endpoint endpoint) {
            OkHttpClient client;
            if ((client = clients.get(endpoint.getUrl())) == null) {
                String hostName = UrlUtils.getHostname(endpoint.getUrl());
                String hashKey = endpoint.getSslHash();
                // Connects time out after 5 s, and reads and writes after 10 s. Proxy.NO_PROXY
                // makes connections go direct, ignoring any system proxy.
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .proxy(Proxy.NO_PROXY);

                // An empty or null hash leaves the default certificate checks in place. Otherwise
                // the hash is pinned to the host parsed from the URL.
                if (TextUtils.isEmpty(hashKey)) {
                    Log.d(tag, String.format("No certificate pinning hash provided for endpoint: %s", endpoint));
                } else {
                    Log.d(tag, String.format("Certificate pinning hash available fo endpoint: %s",
                        endpoint));
                    CertificatePinner certificatePinner = new CertificatePinner.Builder()
                        .add(hostName, hashKey)
                        .build();
                    builder.certificatePinner(certificatePinner);
                }

                client = builder.build();
                clients.put(endpoint.getUrl(), client);
            }
            Log.v(tag, String.format("OkHttp client for %s: %s", endpoint.getUrl(), client));
            return client;
        }
    }
}
