/*
 * Writes debug records as indented JSON to an appending log file in the app's files directory,
 * gated by Config.debugLogging and by a static enabled switch. init stores the settings and
 * Android context, and enable turns recording on. logField, logValue, logEvent and logList each
 * build a JSONObject and hand it to write. write lazily opens the writer on the first record, logs
 * a session event, then writes the record line by line, each line prefixed with the session id and
 * a running sequence number. close logs a final event, turns recording off and drops the writer,
 * so a later write reopens the file.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLogger {
    /**
     * Also forms the prefix of the log file's name in write, so renaming the class moves the log
     * file.
     */
    private static final String TAG = DebugLogger.class.getSimpleName();
    static int mode;

    private static ApptimizeContext settings = null;
    private static Context context = null;
    private static boolean enabled = false;

    private static OutputStreamWriter writer = null;

    /**
     * Incremented once per written line and never reset, so numbering continues across close and
     * reopen within the process.
     */
    private static int sequence = 0;
    private static int sessionId = 0;

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored XOR-encoded with a five-value key
    private static String decode(String s) {
        // The key cycles with i % 5, so index 7 uses the third key. The result is interned, so
        // equal decoded strings share one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void init(ApptimizeContext ctx, Context c) {
        // With debug logging off in Config, context stays null, so every later write returns
        // early.
        if (!Config.debugLogging) return;
        settings = ctx;
        context = c;
    }

    public static void enable() {
        enabled = true;
    }

    public static synchronized void close() {
        // The closing event is logged before enabled is cleared, because logEvent and write both
        // drop records once recording is off.
        logEvent(strings[19]);
        enabled = false;

        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ex) {
                // Ignoring the exception; the writer is reset in the finally block
            } finally {
                writer = null;
            }
        }
    }

    public static void logField(String name, Object field) {
        if (!Config.debugLogging) return;
        if (!enabled) return;

        try {
            // A null field is recorded as a fixed placeholder rather than skipped. Each marker
            // check below runs only when its marker is non-empty, and any matching value is
            // dropped without a record.
            String s = (field == null) ? strings[3] : field.toString();

            if (!strings[2].isEmpty() && s.contains(strings[2])) return;
            if (!strings[4].isEmpty() && s.contains(strings[4])) return;

            write("", new JSONObject().put(name, s));
        } catch (JSONException ex) {
            // If building the object fails, an empty object is written so the call still leaves a
            // record.
            write("", new JSONObject());
        }
    }

    public static void logValue(String name, Object val) {
        if (!Config.debugLogging) return;
        if (!enabled) return;

        try {
            String s = (val == null) ? strings[7] : val.toString();

            if (!strings[6].isEmpty() && s.contains(strings[6])) return;

            // Attaches the full current stack trace so the value can be traced back to its caller.
            write("", new JSONObject().put(name, s)
                    .put(strings[5], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException ex) {
            write("", new JSONObject());
        }
    }

    public static void logEvent(String name) {
        if (!Config.debugLogging) return;
        if (!enabled) return;

        try {
            write("", new JSONObject().put(strings[0], name)
                    .put(strings[1], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException ex) {
            write("", new JSONObject());
        }
    }

    public static void logList(String name, List<BuildInfo> val) {
        boolean stop = LogFlags.flag;
        if (!Config.debugLogging) return;
        if (!enabled) return;

        try {
            JSONArray items = new JSONArray();
            // val must be non-null: the loop would throw NullPointerException, which only a
            // JSONException catch does not stop. Items keep list order.
            for (BuildInfo item : val) {
                items.put(item.toJSON());
                if (stop) break;
            }

            write("", new JSONObject().put(strings[22], name)
                    .put(strings[20], Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(strings[21], items));
        } catch (JSONException ex) {
            write("", new JSONObject());
        }
    }

    /**
     * Synchronized so the lazy open, the sequence counter and the writer stay consistent across
     * threads. close shares the same lock.
     */
    public static synchronized void write(String name, JSONObject log) {
        if (!Config.debugLogging) return;
        if (!enabled) return;
        if (context == null) return;


        // The first write after startup or close opens the file in append mode. It uses the
        // configured charset name, or the platform default when none is set, and reads the session
        // id from the settings that init must have stored.
        if (writer == null) {
            try {
                Logger.logInfoLocal(TAG, strings[13] + context.getFilesDir().getAbsolutePath());

                File logFile = new File(context.getFilesDir().getAbsolutePath(), TAG + strings[18]);
                writer = new OutputStreamWriter(new FileOutputStream(logFile, true),
                        strings[15].isEmpty() ? Charset.defaultCharset().name() : strings[15]);
                System.out.println(strings[11] + writer + strings[10] + logFile);
                sessionId = settings.getMetadata().getSessionId();
                // This nested logEvent re-enters write on the same thread. Java monitors are
                // reentrant and writer is already set, so the session line is written before the
                // record that triggered the open.
                logEvent(strings[12] + sessionId);
            } catch (Exception ex) {
                // If the stream was never created, writer stays null, the record is dropped below
                // and the next write retries the open.
                Logger.logInfoLocalWithError(TAG, strings[9], ex);
            }
        }

        if (writer == null) return;

        try {
            // Records are printed with an indent of 4 and split on the configured separator, or
            // kept whole when none is set. A record split into 3 lines moves sequence from, for
            // example, 10 to 13.
            String[] lines = strings[17].isEmpty() ? new String[] {log.toString(4)} : log.toString(4).split(strings[17]);

            for (int i = 0; i < lines.length; i++) {
                String line = "" + name + sessionId +
                        "" + sequence + strings[14] + lines[i];

                sequence++;

                // An error on one line is swallowed so the remaining lines and the flush still
                // run.
                if (writer != null) {
                    try {
                        writer.write(line + "\n");
                    } catch (Exception ex) {

                    }
                }
            }

            try {
                writer.flush();
            } catch (Exception ex) {

            }
        } catch (JSONException ex) {
            // toString(4) can throw JSONException; the failure is then reported through Logger
            // together with the name and the raw record.
            Logger.logInfoLocalWithError(TAG, strings[16] + name + strings[8] + log, ex);
        }
    }

}
