/*
 * Installs reflective method hooks on Android adapter views and tracks which view bindings listen
 * to which adapter. The constructor hooks the adapter-taking method on several view classes, then
 * installHooks hooks further ListView, GridView and Gallery methods; every hook is a SelectionHook
 * given this registry as its owner. refreshView posts work to the event bus that records a view's
 * collector against its current adapter and rebinds its children. The adapter-to-collectors map
 * has weak keys, so an adapter no longer strongly referenced elsewhere drops out with its list.
 */
package com.apptimize;

import android.os.Build;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Central place for registering / installing method hooks on adapter-accepting view types.
 */
public class AdapterHookRegistry {

    /**
     * Supplies the event bus at construction and the per-view binding that refreshView looks up.
     */
    ViewBinder engine;

    /**
     * registerAdapterListener appends without checking for duplicates, so refreshView checks
     * membership before calling it.
     */
    private final Map<Adapter, List<AdapterViewCollector>> listsByAdapter = new WeakHashMap<>();
    /**
     * Event bus taken from the engine; refreshView posts its work here instead of running it
     * inline.
     */
    EventBus dispatcher;

    private ApptimizeContext config;
    static final String logTag = AdapterHookRegistry.class.getSimpleName();

    /**
     * Twelve strings built by the static block below: slot 0 and the slots used in installHooks
     * are method names looked up by reflection, and slots 1 and 4 are log messages.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[12];
        int index = 0;
        String encoded = "";
        // The loop makes twelve passes: state runs from -1 to 10, and the break at 10 comes only
        // after slot 11 has been filled.
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // Each character is XOR-ed with a five-entry rotating key.
            while (pos < length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 100;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 48;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
            if (state == 10) {
                break;
            }
            // State -1 fills slot 0, state n fills slot n + 1.
            index = state + 2;
            encoded = "";
            state++;
        }
        strings = decoded;
    }

    public AdapterHookRegistry(ViewBinder engine, ApptimizeContext config) {
        this.engine = engine;
        // The dispatcher is set before any hook is installed, so it is ready before any hooked
        // method can run.
        this.dispatcher = engine.getEvents();
        this.config = config;
        // AbsListView and AdapterView are hooked only on API level 11 or newer, while ListView,
        // GridView and AbsSpinner are hooked on every level.
        if (Build.VERSION.SDK_INT >= 11) {
            this.hookAdapterClass(AbsListView.class, ListAdapter.class);
        }
        this.hookAdapterClass(ListView.class, ListAdapter.class);
        this.hookAdapterClass(GridView.class, ListAdapter.class);
        this.hookAdapterClass(AbsSpinner.class, SpinnerAdapter.class);
        if (Build.VERSION.SDK_INT >= 11) {
            // The raw Class cast is needed because AdapterView.class cannot be written with its
            // generic parameter.
            this.hookAdapterClass((Class) AdapterView.class, Adapter.class);
        }

        this.installHooks();
    }

    private void installHooks() {
        // All nine hooks share one try block: if a lookup throws NoSuchMethodException, the hooks
        // after it are skipped and the ones before it stay installed. ListView and GridView
        // methods take two ints, and the Gallery methods take none.
        try {
            HookManager.addHookOnce(ListView.class.getDeclaredMethod(strings[11],
                            new Class[]{int.class, int.class}),
                    new SelectionHook(this, null));
            HookManager.addHookOnce(ListView.class.getDeclaredMethod(strings[9],
                            new Class[]{int.class, int.class}),
                    new SelectionHook(this, null));
            HookManager.addHookOnce(ListView.class.getDeclaredMethod(strings[2],
                            new Class[]{int.class, int.class}),
                    new SelectionHook(this, null));
            HookManager.addHookOnce(ListView.class.getDeclaredMethod(strings[5],
                            new Class[]{int.class, int.class}),
                    new SelectionHook(this, null));
            HookManager.addHookOnce(GridView.class.getDeclaredMethod(strings[7],
                            new Class[]{int.class, int.class}),
                    new SelectionHook(this, null));
            HookManager.addHookOnce(GridView.class.getDeclaredMethod(strings[8],
                            new Class[]{int.class, int.class}),
                    new SelectionHook(this, null));
            HookManager.addHookOnce(GridView.class.getDeclaredMethod(strings[10],
                            new Class[]{int.class, int.class}),
                    new SelectionHook(this, null));
            HookManager.addHookOnce(Gallery.class.getDeclaredMethod(strings[6]),
                    new SelectionHook(this, null));
            HookManager.addHookOnce(Gallery.class.getDeclaredMethod(strings[3]),
                    new SelectionHook(this, null));
        } catch (NoSuchMethodException ex) {
            // Unlike a failure in hookAdapterClass, this one is both sent to the error reporter as
            // a hook-install error and logged.
            this.config.getErrorReporter().report(StoreType.HOOK_INSTALL, ex);
            Logger.logErrorWithError(logTag, strings[4], ex);
        }

    }

    /**
     * Install a hook on the public adapter-taking method of a view class.
     *
     * @param aViewClass The view class object on which this method should be installed
     *                   ({@link android.widget.ListView} or whatever)
     * @param aAdapterClass       {@link android.widget.SpinnerAdapter},
     *                     {@link android.widget.Adapter} or whatever.
     * @param <T>          Capture the base class of the adapter-view hierarchy.
     */
    public <T extends Adapter> void hookAdapterClass(Class<? extends AdapterView<T>> aViewClass, Class<T> aAdapterClass) {
        try {
            // getMethod searches public methods, inherited ones included, so a subclass such as
            // ListView finds the method even when it is declared on a superclass.
            HookManager.addHookOnce(aViewClass.getMethod(strings[0],
            new Class[]{aAdapterClass}), new SelectionHook(this, null));
        } catch (NoSuchMethodException e) {
            // A missing method is only logged here; the other hooks are unaffected.
            Logger.logErrorWithError(logTag, strings[1], e);
        }
    }

    /**
     * A hooked method of the list view is about to change what it shows: once it has run, the view is
     * recorded with its adapter and its shown children are bound again.
     */
    void refreshView(final AdapterView view) {
        final BaseBinding binding = engine.getState(view);
        // Views with no binding, or whose binding is not an AdapterViewCollector, are left alone.
        if (!(binding instanceof AdapterViewCollector)) {
            return;
        }
        // Deferring through the event bus means the adapter is read when the posted task runs, not
        // when the hook fires.
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // A null adapter gives a null list, which leads to registerAdapterListener, which
                // returns without recording anything; refreshChildren still runs.
                List<AdapterViewCollector> list = view.getAdapter() == null ? null : listsByAdapter.get(view.getAdapter());
                // The contains check keeps a collector from being listed twice under the same
                // adapter.
                if (list == null || !list.contains(binding)) {
                    registerAdapterListener(view, (AdapterViewCollector) binding);
                }
                binding.refreshChildren();
            }
        });
    }

    /**
     * Record that an adapter-view will listen to a specific adapter. The lists are kept in a
     * map with weak adapter keys.
     */
    public synchronized void registerAdapterListener(AdapterView view, AdapterViewCollector id) {
        Adapter adapter = view.getAdapter();
        if (adapter == null) {
            return;
        }
        
        // The first registration for an adapter creates its list, and later ones append to it.
        List<AdapterViewCollector> list = this.listsByAdapter.get(adapter);
        if (list == null) {
            list = new ArrayList<>();
            this.listsByAdapter.put(adapter, list);
        }
        
        list.add(id);
    }
}
