/*
 * Coordinates several app processes over Android Messengers. Each process registers with its pid
 * and a reply messenger; the broker acknowledges it and then either replays cached update bundles
 * or sends a stopped notice. The pid-to-messenger table it builds is what broadcasts, stop notices
 * and update notices are sent over, after dead pids are pruned. Hash reports are compared against
 * the local record, and a mismatch from the first reporter for an account is logged and posted to
 * the error reporter. A claim and release pair lets one pid at a time hold exclusive ownership.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessMessageBroker extends BaseMessageHandler
{

    private static final String[] strings;
    static final String tag = ProcessMessageBroker.class.getSimpleName();
    private final ErrorReporter errorReporter;
    private final int myPid;

    // XOR-decodes the obfuscated string table
    static 
    {
        String as[] = new String[14];
        for (int j = 0; j < as.length; j++)
        {
            char ac[] = "".toCharArray();
            for (int i1 = 0; i1 < ac.length; i1++)
            {
                char c2 = '8';
                switch (i1 % 5)
                {
                case 0:
                    c2 = '8';
                    break;

                case 1:
                    c2 = 'P';
                    break;

                case 2:
                    c2 = 'z';
                    break;

                case 3:
                    c2 = ';';
                    break;

                default:
                    c2 = '\f';
                    break;
                }
                ac[i1] = (char)(ac[i1] ^ c2);
            }
            as[j] = (new String(ac)).intern();
        }
        strings = as;
    }

    /**
     * Pids that have registered; kept in step with the messengers map, and pruneDeadProcesses
     * removes entries from both together.
     */
    private Set<Integer> connectedPids;
    private final Context context;
    private final ClientConfig config;
    private Map<Integer, Messenger> messengers;
    /**
     * Last update bundle per key, replayed to each process that registers later so it catches up
     * on earlier broadcasts.
     */
    private Map<String, Bundle> cachedBundles;

    @Override
    public Messenger getMessenger()
    {
        // Created lazily on the first call, with its handler bound to the shared instance's
        // looper; later calls return the same messenger.
        if(messenger == null)
        {
            sharedState = InstanceHolder.getInstance();
            messenger = new Messenger(new CallbackHandler(this, sharedState.getLooper()));
        }
        return messenger;
    }

    private Messenger messenger;
    private InstanceHolder sharedState;
    /**
     * Set once by notifyStopped and never reset, so every later registrant is told it has stopped.
     */
    private boolean stopped;
    /**
     * Pids that reported for each account since that account's last update notice; notifyUpdate
     * clears a set, and onReport uses its size to detect the first reporter.
     */
    private Map<String, Set<Integer>> pidsByKey;
    /**
     * Pid of the current claim holder; zero means nobody holds the claim.
     */
    private int activePid;

    public ProcessMessageBroker(ClientConfig config, Context context, ErrorReporter errorReporter)
    {
        connectedPids = new HashSet<Integer>();
        messengers = new HashMap<Integer, Messenger>();
        cachedBundles = new HashMap<String, Bundle>();
        messenger = null;
        stopped = false;
        pidsByKey = new HashMap<String, Set<Integer>>();
        activePid = 0;
        this.config = config;
        this.context = context;
        this.errorReporter = errorReporter;
        // This process's own pid, used to skip self-reports in onReport and to avoid notifying
        // itself in notifyUpdate.
        myPid = android.os.Process.myPid();
    }

    /**
     * Creates an empty set the first time an account is seen, so the result is never null; keys
     * are never removed, only emptied.
     */
    private Set<Integer> pidsFor(String accountId)
    {
        Set<Integer> pids;
        if(!pidsByKey.containsKey(accountId))
            pidsByKey.put(accountId, new HashSet<Integer>());
        pids = pidsByKey.get(accountId);
        return pids;
    }

    /**
     * Sends a copy of msg, so the same message can be sent to several recipients in turn. A
     * TransactionTooLargeException on API 15 and later is retried after a 30 ms pause, for at most
     * 3 sends in all; other RemoteExceptions are logged and not retried. For example, two oversize
     * failures followed by a success take three sends, and none of them is logged.
     */
    private void sendSafely(Messenger messenger, Message msg)
    {
        boolean flag = ClientConfig.debug;
        int attempts = 1;
        int count = 0;
        while(attempts != 0 && count < 3)
        {
            attempts = 0;
            label3:
            {
                try
                {
                    messenger.send(Message.obtain(msg));
                }
                catch(RemoteException ex)
                {
                    // Retry after a short pause when the failure is of the retryable kind
                    if(!(Build.VERSION.SDK_INT < 15 || !TransactionTooLargeException.class.isAssignableFrom(ex.getClass())))
                    {
                        attempts = 1;
                        try
                        {
                            Thread.sleep(30L);
                            break label3;
                        }
                        catch(InterruptedException e2)
                        {
                            if(!flag)
                                break label3;
                        }
                    }
                    Logger.logErrorAlwaysWithError(tag, strings[11], ex);
                }
            }
            count++;
            if(flag)
                break;
        }
    }

    /**
     * Registering twice with the same pid keeps a single entry and replaces its messenger with the
     * newer reply target.
     */
    public void onRegister(Message msg)
    {
        boolean flag;
        int pid;
        Message outMsg;
        Message startedMsg;
        flag = ClientConfig.debug;
        pid = msg.getData().getInt(strings[8]);
        connectedPids.add(pid);
        messengers.put(pid, msg.replyTo);
        outMsg = Message.obtain();
        // what 4 acknowledges the registration before any replay.
        outMsg.what = 4;
        sendSafely(msg.replyTo, outMsg);
        label0:
        {
            // After a stop the new process gets a what 5 notice instead of the cached bundles.
            if(!stopped)
                break label0;
            startedMsg = Message.obtain();
            startedMsg.what = 5;
            sendSafely(msg.replyTo, startedMsg);
            if(!flag)
                return;
        }
        for(Iterator iterator = cachedBundles.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            outMsg = Message.obtain();
            // Cached bundles are resent as what 2, the same code onBroadcastUpdate uses, so a late
            // registrant sees them as ordinary updates.
            outMsg.what = 2;
            outMsg.setData((Bundle)entry.getValue());
            sendSafely(msg.replyTo, outMsg);
            if(flag)
                break;
        }

    }

    @Override
    public void onReport(Message msg)
    {
        Bundle data = msg.getData();
        String accountId = data.getString(strings[4]);
        String variantName = data.getString(strings[5]);
        long variantHash = data.getLong(strings[6]);
        Object args[] = (Object[])data.getSerializable(strings[3]);
        VariantRecord record = config.getRecord(accountId);
        // An account with no record returns here before the pid is recorded or the record's lock
        // is touched.
        if(record == null)
            return;
        int reportPid = data.getInt(strings[7]);
        pidsFor(accountId).add(Integer.valueOf(reportPid));
        if(reportPid != myPid)
        {
            long localHash = record.hash(variantName, args);
            // Only the first reporter can trigger a mismatch. For example, if pid 300 reports
            // first with a differing hash, the set becomes {300}, then myPid is added, giving size
            // 2; later mismatched reports see a larger set and are not reported until notifyUpdate
            // clears it.
            if(pidsFor(accountId).size() == 1 && variantHash != localHash)
            {
                pidsFor(accountId).add(Integer.valueOf(myPid));
                Logger.logWarning(tag, String.format(strings[2], new Object[] {
                    variantName, accountId, Arrays.toString(args), Long.valueOf(variantHash), Long.valueOf(localHash)
                }));
                errorReporter.post(StoreType.D, new BroadcastEvent(this, accountId, variantName, args, variantHash, localHash));
            }
        }
        // Reached for every account that has a record, whether or not a mismatch was found.
        record.getLock().release();
    }

    @Override
    public void onBroadcastUpdate(Message inMsg)
    {
        boolean flag = ClientConfig.debug;
        // The incoming message is copied and relabelled as what 2 before fan-out, so the original
        // is left as it was.
        Message outMsg = Message.obtain(inMsg);
        outMsg.what = 2;
        pruneDeadProcesses();
        for(Iterator iterator = messengers.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            sendSafely((Messenger)entry.getValue(), outMsg);
            if(flag)
                break;
        }

        Bundle data = inMsg.getData();
        String accountId = data.getString(strings[0]);
        String versionName = data.getString(strings[1]) + "" + accountId;
        // Cached after fan-out under the two bundle strings joined together; a later bundle with
        // the same pair replaces the earlier one, so only the newest per key is replayed.
        cachedBundles.put(versionName, data);
    }

    final void handleClaim(Message msg)
    {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        // The claim succeeds when it is free or when the caller already holds it. For example,
        // with no holder pid 42 claims and gets arg1 1; pid 7 then gets arg1 0 until pid 42
        // releases.
        if(activePid == msg.arg1 || activePid == 0)
        {
            activePid = msg.arg1;
            reply.arg1 = 1;
        }
        sendSafely(msg.replyTo, reply);
    }

    final void handleRelease(Message msg)
    {
        // Only the holder can release; a release from any other pid is ignored.
        if(activePid == msg.arg1)
            activePid = 0;
    }

    final void notifyStopped()
    {
        boolean flag = ClientConfig.debug;
        // Repeated calls send nothing more, because stopped is set before the first fan-out.
        if(!stopped)
        {
            stopped = true;
            Message outMsg = Message.obtain();
            outMsg.what = 5;
            for(Iterator iterator = messengers.entrySet().iterator(); iterator.hasNext();)
            {
                java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                sendSafely((Messenger)entry.getValue(), outMsg);
                if(flag)
                    break;
            }

        }
    }

    private void pruneDeadProcesses()
    {
        boolean flag;
        ActivityManager manager;
        List procs;
        flag = ClientConfig.debug;
        manager = (ActivityManager)context.getSystemService(strings[12]);
        procs = manager == null ? null : manager.getRunningAppProcesses();
        // If the activity service or its process list is unavailable, a warning is logged and both
        // tables are left as they were.
        if(procs == null)
        {
            Logger.logWarning(tag, strings[13]);
            return;
        }
        Set alive = new HashSet();
        for(Iterator iterator = procs.iterator(); iterator.hasNext();)
        {
            ActivityManager.RunningAppProcessInfo proc = (ActivityManager.RunningAppProcessInfo)iterator.next();
            alive.add(Integer.valueOf(proc.pid));
            if(flag)
                break;
        }

        Integer pid;
        for(Iterator iterator1 = connectedPids.iterator(); iterator1.hasNext();)
        {
            pid = (Integer)iterator1.next();
            if(!alive.contains(pid))
            {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking connectedPids, and the matching messenger goes at the same time.
                iterator1.remove();
                messengers.remove(pid);
            }
            if(flag)
                break;
        }

    }

    /**
     * True only when exactly one pid has reported for the account and that pid is processId.
     */
    private boolean isSoleOwner(int processId, String accountId)
    {
        return pidsFor(accountId).size() == 1 && pidsFor(accountId).contains(Integer.valueOf(processId));
    }

    @Override
    public void notifyUpdate(String accountId, long newHash)
    {
        boolean flag = ClientConfig.debug;
        pruneDeadProcesses();
        Bundle data = new Bundle();
        data.putString(strings[10], accountId);
        data.putLong(strings[9], newHash);
        Message outMsg = Message.obtain();
        outMsg.what = 1;
        outMsg.setData(data);
        Iterator iterator = messengers.entrySet().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            // Skips this process itself, and any process that is the account's only reporter since
            // the last update. For example, with {300} recorded, pid 300 is not notified and every
            // other pid is.
            if(!((Integer)entry.getKey()).equals(Integer.valueOf(myPid)) || flag)
                if(!isSoleOwner(((Integer)entry.getKey()).intValue(), accountId) || flag)
                {
                    sendSafely((Messenger)entry.getValue(), outMsg);
                    if(flag)
                        break;
                }
        } while(true);
        // Emptying the set restarts first-reporter mismatch detection in onReport for this
        // account.
        pidsFor(accountId).clear();
    }

}
