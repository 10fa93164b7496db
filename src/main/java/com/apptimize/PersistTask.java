package com.apptimize;

// Flushes the persister when the environment's state check passes
final class PersistTask implements Runnable
{
    final ApptimizeContext env;
    final EventBatchQueue persister;

    PersistTask(ApptimizeContext env, EventBatchQueue persister)
    {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run()
    {
        if(env.getProcess().isEnabled())
        {
            persister.flush();
        }
    }
}
