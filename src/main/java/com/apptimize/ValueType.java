/*
 * Enumerates the seven shapes a rule value can take, the last being INVALID.
 */
package com.apptimize;

// Shape of a targeting rule's value, decided by its operator
public enum ValueType {
    SINGLE, LIST, SET, MAP, COMPOUND, ATTRIBUTE, INVALID
}
