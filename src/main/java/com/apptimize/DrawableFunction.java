package com.apptimize;

/**
 * The parent of a drawable element in a drawable description.
 */
interface DrawableFunction {
}
