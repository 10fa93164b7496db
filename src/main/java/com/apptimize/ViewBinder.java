/*
 * Creates and caches one binding per View, choosing its kind from the view's type, and exposes the
 * shared registry, event bus and watchers that bindings use. bind reuses a stored binding by
 * attaching the new callback. Otherwise it builds a binding, stores it keyed by the view and
 * refreshes it. bindSwitchable works the same way but reuses only a SwitchableBinding.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewBinder {

    private static final String[] strings = {
            decode(""),
            decode("")
    };
    private static final String logTag = ViewBinder.class.getSimpleName();

    /**
     * Weak keys let an entry drop once nothing else refers to its view; reads and writes go
     * through the synchronized putState and getState.
     */
    private final Map<View, BaseBinding> viewStates;
    private final ViewRegistry settings;
    private final EventBus events;
    private final Registry registry;
    private final AdapterHookRegistry adapterHandler;
    private final FocusWatcher focusWatcher;
    private final ViewGroupChecker viewGroupChecker;
    private final ViewWatcher viewWatcher;
    private final LibraryViewTracker viewTracker;
    private final ApptimizeContext handler;
    /**
     * Static and shared by all instances; while Logger.mode is nonzero each constructor call flips
     * it, so two constructions restore its earlier value.
     */
    public static boolean enabled = false;

    /**
     * Reverses the XOR encoding of the class and message strings.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ViewBinder(ClassLoader loader, ViewRegistry settings, EventBus eventBus, Registry registry, ApptimizeContext handler) {
        boolean wasEnabled = enabled;
        viewStates = new WeakHashMap<>();
        this.settings = settings;
        this.events = eventBus;
        this.registry = registry;
        adapterHandler = new AdapterHookRegistry(this, handler);
        viewGroupChecker = new ViewGroupChecker(handler);
        viewWatcher = new ViewWatcher(this);
        focusWatcher = new FocusWatcher(this);
        viewTracker = new LibraryViewTracker(this, loader, handler);
        this.handler = handler;
        if (Logger.mode != 0) {
            enabled = !wasEnabled;
        }
    }

    /**
     * Returns false only when the class named by strings[0] loads and the view is an instance of
     * it; any other view, or a failed class load (after a warning), yields true.
     */
    public boolean isSupported(View view) {
        try {
            if (!Class.forName(strings[0]).isInstance(view)) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            Logger.logWarningWithError(logTag, strings[1], e);
            return true;
        }
        return false;
    }

    public BaseBinding bind(View view, BindingCallback bindingCallback, Integer componentIndex) {
        viewTracker.track(view);

        // With enabled false, the first matching check decides: AdapterView gets an
        // AdapterViewCollector with an adapter listener registered, a ViewGroupChecker match gets
        // a ViewGroupBinding, a trackable view gets a ViewChildCollector, and anything else gets a
        // ViewTracker. With enabled true, every branch falls through and the view ends up with a
        // ViewTracker.
        BaseBinding binding = getState(view);
        if (binding == null) {
            if (view instanceof AdapterView) {
                binding = new AdapterViewCollector((AdapterView) view, bindingCallback, componentIndex, this);
                adapterHandler.registerAdapterListener((AdapterView) view, (AdapterViewCollector) binding);
                if (!enabled) {
                    putState(view, binding);
                    binding.refresh();
                    return binding;
                }
            }
            if (ViewGroupChecker.check(view)) {
                binding = new ViewGroupBinding((ViewGroup) view, bindingCallback, componentIndex, this);
                if (!enabled) {
                    putState(view, binding);
                    binding.refresh();
                    return binding;
                }
            }
            if (LibraryViewTracker.isTrackable(view)) {
                binding = new ViewChildCollector(view, bindingCallback, componentIndex, this);
                if (!enabled) {
                    putState(view, binding);
                    binding.refresh();
                    return binding;
                }
            }
            binding = new ViewTracker(view, bindingCallback, componentIndex, this);
            putState(view, binding);
            binding.refresh();
            return binding;
        } else {
            // A stored binding of any kind is reused, only attaching the new callback and index,
            // without a refresh.
            binding.attach(bindingCallback, componentIndex);
            return binding;
        }
    }

    public BaseBinding bindSwitchable(View view, BindingCallback callback, Integer cookie) {
        BaseBinding binding = getState(view);
        // Only a SwitchableBinding is reused; it is attached with a null index and then given
        // cookie. A binding of another kind is replaced in the map.
        if (binding != null && binding instanceof SwitchableBinding) {
            binding.attach(callback, null);
            ((SwitchableBinding) binding).setIndex(cookie);
            return binding;
        } else {
            // Adapter views and ViewGroupChecker matches are recorded as SWITCHABLE_CONTAINER, yet
            // still receive a SwitchableBinding.
            if ((view instanceof AdapterView) || ViewGroupChecker.check(view)){
                handler.getErrorReporter().record(StoreType.SWITCHABLE_CONTAINER);
            }
            binding = new SwitchableBinding(view, callback, cookie, this);
            putState(view, binding);
            binding.refresh();
            return binding;
        }
    }

    public synchronized void putState(View view, BaseBinding binding) {
        viewStates.put(view, binding);
    }

    public synchronized BaseBinding getState(View view) {
        return viewStates.get(view);
    }

    public ViewRegistry getSettings() {
        return settings;
    }

    public EventBus getEvents() {
        return events;
    }

    public Registry getRegistry() {
        return registry;
    }

    FocusWatcher getFocusWatcher() {
        return focusWatcher;
    }

    ViewWatcher getViewWatcher() {
        return viewWatcher;
    }

    public LibraryViewTracker getViewTracker() {
		return viewTracker;
	}
}
