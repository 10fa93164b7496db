/*
 * A callback of one method, given the object and its new position.
 */
package com.apptimize;

/** Hears that the item shown by a tracked object changed. */
interface ItemEventListener {
    void onItemChanged(Object object, int position);
}
