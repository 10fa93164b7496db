package com.apptimize;

class NoOpTask implements Runnable
{
    final TaskHost outer;

    NoOpTask(TaskHost tmp)
    {
        outer = tmp;
    }

    @Override
    public void run()
    {
    }
}
