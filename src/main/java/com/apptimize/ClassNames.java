/*
 * Cuts the package from a class name: a.b.Foo gives Foo, and a name with no dot comes back whole
 * since lastIndexOf returns -1.
 */
package com.apptimize;

/** Class names as descriptors show them. */
class ClassNames {
    static String shortName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
