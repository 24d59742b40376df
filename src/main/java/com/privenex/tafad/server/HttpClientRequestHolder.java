/*
 * Pairs an HttpClient with a raw-typed RequestCallback in final fields set once at construction.
 */
package com.privenex.tafad.server;

class HttpClientRequestHolder {
    final HttpClient client;
    final HttpClient.RequestCallback callback;

    HttpClientRequestHolder(HttpClient client, HttpClient.RequestCallback callback) {
        this.client = client;
        this.callback = callback;
    }
}
