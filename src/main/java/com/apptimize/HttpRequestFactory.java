/*
 * Builds an HttpRequest for a URI, an HTTP method and an ordered list of header name-value pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface HttpRequestFactory
{
    HttpRequest createRequest(URI uri, HttpMethod options, List<Pair<String, String>> headers);
}
