/*
 * These names are passed as they are to setRequestMethod, so each must stay a valid HTTP verb.
 */
package com.apptimize;

/** The HTTP methods the library's requests use. */
public enum HttpMethod {
    GET, POST
}
