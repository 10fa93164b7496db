/*
 * Builds bindings for the visible children of an AdapterView and tags clickable views.
 * collectChildren reads the view through a weak reference and asks the shared ViewBinder which
 * children it supports. It binds each supported child with this collector as its parent and passes
 * the child's adapter position.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewCollector extends ViewTracker {
    /**
     * Weak so that this collector does not keep the AdapterView alive; once the view is collected,
     * collectChildren returns an empty list.
     */
    private final WeakReference<AdapterView> adapterViewRef;
    private final ViewBinder elementCreator;

    public AdapterViewCollector(final AdapterView view, final BindingCallback callback,
                                  Integer rowIndex, ViewBinder elementCreator) {
        super(view, callback, rowIndex, elementCreator);
        adapterViewRef = new WeakReference<AdapterView>(view);
        this.elementCreator = elementCreator;
    }

    @Override protected List<BaseBinding> collectChildren() {
        final List<BaseBinding> children = new ArrayList<>();
        final AdapterView av = adapterViewRef.get();
        if (av == null) {
            return children;
        }

        final int childCount = av.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (elementCreator.isSupported(av.getChildAt(i))) {
                final View childView = av.getChildAt(i);
                final BaseBinding childElement =
                        elementCreator.bind(childView, this, av.getPositionForView(childView));
                children.add(childElement);
            }
        }

        return children;
    }

    @Override
    protected JSONArray describeInteractions(View view) {
        final JSONArray tagArr = new JSONArray();
        if (view.isClickable()) {
            tagArr.put(clickableTag);
        }
        return tagArr;
    }

    private static final String clickableTag;

    // Decodes the obfuscated tag string
    static {
        char[] data = "".toCharArray();
        int pos = 0;
        while (pos < data.length) {
            // Each character is XORed with a key chosen by its position modulo 5, so position 7
            // uses 35.
            data[pos] ^= pos % 5 == 0 ? 85 :
                    pos % 5 == 1 ? 102 :
                            pos % 5 == 2 ? 35 :
                                    pos % 5 == 3 ? 18 :
                                            64;
            pos++;
        }
        clickableTag = new String(data).intern();
    }
}
