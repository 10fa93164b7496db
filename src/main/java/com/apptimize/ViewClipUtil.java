/*
 * Reports whether a view group clips its children, using getClipChildren.
 */
package com.apptimize;

import android.view.ViewGroup;

/*package*/class ViewClipUtil {
    public static boolean isClipChildren(ViewGroup viewGroup) {
        return viewGroup.getClipChildren();
    }
}
