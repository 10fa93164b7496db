package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewCollector extends mi {
    private final WeakReference<AdapterView> adapterViewRef;
    private final ek elementCreator;

    public AdapterViewCollector(final AdapterView view, final oz callback,
                                  Integer rowIndex, ek elementCreator) {
        super(view, callback, rowIndex, elementCreator);
        adapterViewRef = new WeakReference<AdapterView>(view);
        this.elementCreator = elementCreator;
    }

    @Override protected List<sn> o() {
        final List<sn> children = new ArrayList<>();
        final AdapterView av = adapterViewRef.get();
        if (av == null) {
            return children;
        }

        final int childCount = av.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (elementCreator.b(av.getChildAt(i))) {
                final View childView = av.getChildAt(i);
                final sn childElement =
                        elementCreator.a(childView, this, av.getPositionForView(childView));
                children.add(childElement);
            }
        }

        return children;
    }

    @Override
    protected JSONArray a(View view) {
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
        do {
            data[pos] ^= pos % 5 == 0 ? 85 :
                    pos % 5 == 1 ? 102 :
                            pos % 5 == 2 ? 35 :
                                    pos % 5 == 3 ? 18 :
                                            64;
            pos++;
        } while (pos < data.length);
        clickableTag = new String(data).intern();
    }
}
