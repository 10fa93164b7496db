package com.apptimize;

import java.io.IOException;

public abstract class BackgroundTask {
    static final String TAG = BackgroundTask.class.getSimpleName();

    /**
     * Executes the background task.
     */
    public abstract void execute() throws IOException;

    /**
     * Stops the task.
     */
    public abstract void stop();
}
