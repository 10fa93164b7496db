/*
 * Gives visual changes access to the app's Resources and its DrawableResolver. resolve walks every
 * value of every change on the thread pool, asks the resolver to load each string that parses as a
 * URI with a scheme, and then runs the caller's callback. After that it asks the registered
 * ActivityMonitor to refresh the editor.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/** The app's resources and the loader of drawables that visual changes name by URI. */
public class AppEnvironment {
    private final Context context;
    private final DrawableResolver loader;
    /**
     * Null until register is called; resolve then skips the refresh.
     */
    private ActivityMonitor monitor;

    public AppEnvironment(Context context, DrawableResolver loader) {
        this.context = context;
        this.loader = loader;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public DrawableResolver getLoader() {
        return loader;
    }

    void register(ActivityMonitor monitor) {
        this.monitor = monitor;
    }

    /** Loads, off the main thread, the drawables the changes name, then runs done and refreshes the editor. */
    void resolve(final List<BuildInfo> changes, final Runnable done) {
        // Everything below runs on a pool thread, so done also runs there and not on the caller's
        // thread.
        Threads.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                for (BuildInfo change : changes) {
                    for (Object value : change.getChanges().values()) {
                        load(value);
                    }
                }
                // done runs only after every value has been tried. A RuntimeException thrown by a
                // load stops the loop, and done is not reached.
                done.run();
                if (monitor != null) {
                    monitor.refresh();
                }
            }
        });
    }

    private void load(Object value) {
        // With no resolver, nothing is loaded; values that are not strings are skipped.
        if (loader == null || !(value instanceof String)) {
            return;
        }
        try {
            URI uri = new URI((String) value);
            // Only URIs with a scheme count. For example, "#ff0000" parses as a URI with only a
            // fragment, so its scheme is null and it is skipped; "a b" throws URISyntaxException
            // and is ignored below.
            if (uri.getScheme() != null) {
                loader.load(uri);
            }
        } catch (URISyntaxException e) {
            // not a drawable reference
        }
    }
}
