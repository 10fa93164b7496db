/*
 * The targeting-rule operators; each one's config name is its constant name in lower case.
 */
package com.apptimize;

// Operator of a targeting rule; toString() is its name in the config
public enum Operator {
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN,
    LESS_THAN_OR_EQUAL, IS_TRUE, MATCHES_VERSION, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT, IS_UNDEFINED,
    IS_DEFINED, ATTRIBUTE_NULL, ATTRIBUTE_NOT_NULL, ATTRIBUTE_EXISTS, ATTRIBUTE_NOT_EXISTS, IS_KNOWN_OPERATOR,
    IS_UNKNOWN_OPERATOR, UNRECOGNIZED;

    /**
     * A linear scan over the constants: "greater_than" gives GREATER_THAN, while null, unknown
     * names and differently cased names give UNRECOGNIZED.
     */
    public static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator != UNRECOGNIZED && operator.toString().equals(name)) {
                return operator;
            }
        }
        return UNRECOGNIZED;
    }

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.US);
    }
}
