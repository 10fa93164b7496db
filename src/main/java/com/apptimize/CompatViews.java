package com.apptimize;

import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/** Adapter view classes typed with the adapter they take. */
class CompatViews {
    @SuppressWarnings({"unchecked", "rawtypes"})
    static final Class<? extends AdapterView<ListAdapter>> absListView = (Class) AbsListView.class;
    @SuppressWarnings({"unchecked", "rawtypes"})
    static final Class<? extends AdapterView<Adapter>> adapterView = (Class) AdapterView.class;
}
