/*
 * A ValueRecord built from a variant id, cycle and index, with no behaviour of its own.
 */
package com.apptimize;

/** An enrollment to upload: the variant id, its cycle and its participation index. */
public class EnrollmentRecord extends ValueRecord {
    public EnrollmentRecord(long variantId, int cycle, int index) {
        super(variantId, cycle, index);
    }
}
