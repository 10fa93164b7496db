/*
 * Packages one loader call with all its inputs so it can run later as a Runnable. When run, it
 * logs a debug line under the loader's tag and asks the loader to apply the snapshot through
 * applyIfNewer. It then invokes the completion callback. Every input is fixed at construction and
 * passed through unchanged.
 */
package com.apptimize;

import java.util.Set;

class ApplyResultsRunnable
    implements Runnable
{

    private static final String tag;
    final Loader loader;
    final MetaData metaData;
    final ExperimentStateSnapshot results;
    final UserProfile userProfile;
    final Set variantsForced;
    final EvaluationContext filterState;
    final Runnable completionCallback;

    // XOR-decodes the obfuscated log message
    static 
    {
        String s1 = "";
        char ac[] = s1.toCharArray();
        for(int k = 0; k < ac.length; k++)
        {
            char c = 'Q';
            switch(k % 5)
            {
            case 0:
                c = 'Q';
                break;

            case 1:
                c = '\027';
                break;

            case 2:
                c = '\005';
                break;

            case 3:
                c = '\b';
                break;

            default:
                c = '^';
                break;
            }
            ac[k] = (char)(ac[k] ^ c);
        }
        s1 = (new String(ac)).intern();
        tag = s1;
    }

    /**
     * Stores references only and checks nothing, so a null loader or callback fails only when run
     * executes.
     */
    ApplyResultsRunnable(Loader loader, MetaData metaData, ExperimentStateSnapshot results, UserProfile userProfile, Set variantsForced, EvaluationContext filterState, Runnable completionCallback)
    {
        this.loader = loader;
        this.metaData = metaData;
        this.results = results;
        this.userProfile = userProfile;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run()
    {
        Logger.logDebug(Loader.TAG, tag);
        // Whether anything is actually applied is decided inside applyIfNewer; this class adds no
        // condition of its own.
        loader.applyIfNewer(metaData, results, userProfile, variantsForced, filterState);
        // The callback runs whenever applyIfNewer returns normally, whatever it decided; if
        // applyIfNewer throws, the callback is skipped.
        completionCallback.run();
    }

}
