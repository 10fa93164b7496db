/*
 * Implements HttpRequestFactory by building a new HttpConnection from the given URI, method and
 * header pairs on every call.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class ConnectionFactoryAdapter implements HttpRequestFactory {
    final NetworkClient outer;

    ConnectionFactoryAdapter(NetworkClient outer) {
        this.outer = outer;
    }

    @Override
    public HttpRequest createRequest(URI uri, HttpMethod method, List<Pair<String, String>> headers) {
        return new HttpConnection(uri, method, headers);
    }
}
