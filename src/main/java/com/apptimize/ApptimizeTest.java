/*
 * Subclasses supply baseline(); variant methods are not declared here.
 */
package com.apptimize;

/**
 * A code-block test: baseline() is the original, each public no-argument method is a variant.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
