/*
 * Map payload for one replayed call whose hash differed between processes: its name, method,
 * printed arguments, the reported and local hashes, plus the broker that saw it.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Report payload of a call whose replay in another process led to another version.
 */
class BroadcastEvent extends HashMap<String, Object> {
    final ProcessMessageBroker broker;

    BroadcastEvent(ProcessMessageBroker broker, String name, String method, Object[] args, long reportedHash, long localHash) {
        this.broker = broker;
        put("name", name);
        put("method", method);
        // Arrays.toString stores the arguments as text, for example [1, abc], and a null array as
        // "null".
        put("args", Arrays.toString(args));
        put("reported", reportedHash);
        put("local", localHash);
    }
}
