/*
 * Supplies an OkHttp client configured for a given endpoint.
 */
package io.summa.coligo.grid.phoenix;

import io.summa.coligo.grid.configuration.Endpoint;

import okhttp3.OkHttpClient;

interface OkHttpClientProvide {
    OkHttpClient obtain(Endpoint endpoint);
}
