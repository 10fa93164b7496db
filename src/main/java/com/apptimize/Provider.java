/*
 * Supplies a value of type T on demand through get.
 */
package com.apptimize;

interface Provider<T> {
    T get();
}
