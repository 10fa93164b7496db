/*
 * HttpConnection implements this and writes no body when the argument is null.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;

/** A prepared HTTP request: execute sends it (with the body, if any) and returns the answered connection. */
public interface HttpRequest {
    HttpURLConnection execute(String body) throws IOException;
}
