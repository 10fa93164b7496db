/*
 * Typed get and set of one property, plus the owner class it applies to and the reflective setter
 * it is reached through.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Reads and writes a property of type T on an owner of type V. */
public interface PropertyAccessor<T, V> {
    Class<V> getValueClass();

    Method getSetter() throws NoSuchMethodException;

    void set(V target, T value);

    T get(V target);
}
