/*
 * Runnable that holds its TaskHost and does nothing when run.
 */
package com.apptimize;

class NoOpTask implements Runnable
{
    final TaskHost outer;

    NoOpTask(TaskHost host)
    {
        outer = host;
    }

    @Override
    public void run()
    {
    }
}
