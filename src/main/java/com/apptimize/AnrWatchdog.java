/*
 * Runs a Counter thread while the app is in the foreground and interrupts it when the app goes to
 * the background, driven by ActivityTracker observer callbacks. The constructor registers the
 * instance as an observer and starts the thread at once unless the tracker already reports the app
 * backgrounded. startWatchdog and stopWatchdog share the single watchdog field, so repeated
 * foreground or resume callbacks never start a second thread. The static dumpThreadStacks builds a
 * text dump of thread stacks, ordered by ThreadComparator, and adds the main thread even when
 * Thread.getAllStackTraces omitted it.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;

/**
 *
 * This is a component which starts and stops the watchdog thread
 * when the application goes into and out of the background
 *
 */
class AnrWatchdog implements ActivityObserver {
  static final String TAG;
  /**
   * Five entries filled by the static block: index 3 is logged on construction, 0 on start, 4 on
   * stop, 1 names the thread and 2 separates stack frames.
   */
  private static final String[] strings;
  static {
    // XOR-decodes the strings
    String[] decoded = new String[5];
    String temp = "";
    int i;
    int stringsIndex = 0;
    // Each of the five loops XORs the character at position i with one of five fixed keys chosen
    // by i % 5, then stores the result in the next slot of decoded.
    for (i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= '*';
          break;
        case 1:
          c ^= 'S';
          break;
        case 2:
          c ^= '#';
          break;
        case 3:
          c ^= '!';
          break;
        default:
          c ^= '?';
          break;
      }
      // Strings are immutable, so the changed character is spliced in by rebuilding temp around
      // position i.
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    decoded[stringsIndex++] = temp;
    temp = "";
    for (i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= '*';
          break;
        case 1:
          c ^= 'S';
          break;
        case 2:
          c ^= '#';
          break;
        case 3:
          c ^= '!';
          break;
        default:
          c ^= '?';
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    decoded[stringsIndex++] = temp;
    temp = "";
    for (i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= '*';
          break;
        case 1:
          c ^= 'S';
          break;
        case 2:
          c ^= '#';
          break;
        case 3:
          c ^= '!';
          break;
        default:
          c ^= '?';
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    decoded[stringsIndex++] = temp;
    temp = "";
    for (i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= '*';
          break;
        case 1:
          c ^= 'S';
          break;
        case 2:
          c ^= '#';
          break;
        case 3:
          c ^= '!';
          break;
        default:
          c ^= '?';
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    decoded[stringsIndex++] = temp;
    temp = "";
    for (i = 0; i < temp.length(); i++) {
      char c = temp.charAt(i);
      switch (i % 5) {
        case 0:
          c ^= '*';
          break;
        case 1:
          c ^= 'S';
          break;
        case 2:
          c ^= '#';
          break;
        case 3:
          c ^= '!';
          break;
        default:
          c ^= '?';
          break;
      }
      temp = temp.substring(0, i) + c + temp.substring(i + 1);
    }
    decoded[stringsIndex++] = temp;
    strings = decoded;
    // TAG is set last in the static block, after strings is assigned.
    TAG = AnrWatchdog.class.getSimpleName();
  }
  /**
   * Static but assigned in the constructor, so each new AnrWatchdog replaces the value seen by all
   * instances.
   */
  static ApptimizeContext config;
  /**
   * Null whenever no watchdog thread is running; both start and stop use null as the running test.
   */
  private Counter watchdog = null;


  public AnrWatchdog(ApptimizeContext config, ActivityTracker activityTracker) {
    Logger.logDebugLocal(TAG, strings[3]);
    this.config = config;
    activityTracker.addObserver(this);
    // Starts immediately only when the tracker reports the foreground; otherwise the first
    // onForeground or onResume call starts it.
    if(!activityTracker.isBackgrounded()) {
      startWatchdog();
    }
  }

  @Override
  public void onBackground() {
    stopWatchdog();
  }

  @Override
  public void onResume(Activity activity) {
    // Both onResume and onForeground start the thread; the null check in startWatchdog makes the
    // second call a no-op.
    startWatchdog();
  }

  @Override
  public void onForeground(Activity activity) {
    startWatchdog();
  }

  private void startWatchdog() {
    if(watchdog == null) {
      Logger.logDebugLocal(TAG, strings[0]);
      watchdog = new Counter(this, 5000);
      // The name is set before start so the thread carries it from its first instruction.
      watchdog.setName(strings[1]);
      watchdog.start();
    }
  }

  private void stopWatchdog() {
    if(watchdog != null) {
      Logger.logDebugLocal(TAG, strings[4]);
      // interrupt only asks the thread to end; the field is cleared without joining, so a
      // following start can create a new thread while the old one is still finishing.
      watchdog.interrupt();
      watchdog = null;
    }
  }

  static String dumpThreadStacks(Thread doNotIncludeThread) {
    // Read once per call; when set, each loop below stops after its first entry.
    boolean stopFlag = Apptimize.stopFlag;
    Thread mainThread = Looper.getMainLooper().getThread();
    Map<Thread, StackTraceElement[]> allStacks = Thread.getAllStackTraces();
    // Ensures the main thread is considered even if the snapshot lacks it, using its own current
    // stack.
    if(!allStacks.containsKey(mainThread)) {
      allStacks.put(mainThread, mainThread.getStackTrace());
    }

    // The TreeMap orders threads by ThreadComparator; threads the comparator treats as equal
    // collapse into one entry.
    Map<Thread, StackTraceElement[]> threadsToDump = new TreeMap<Thread, StackTraceElement[]>(
        new ThreadComparator());

    for(Map.Entry<Thread, StackTraceElement[]> entry : allStacks.entrySet()) {
      // Skips the excluded thread and any thread with a null or empty stack.
      if(entry.getKey() != doNotIncludeThread && entry.getValue() != null && entry.getValue().length > 0) {
        threadsToDump.put(entry.getKey(), entry.getValue());
      }
      if(stopFlag) {
        break;
      }
    }

    StringBuilder dump = new StringBuilder();
    for(Map.Entry<Thread, StackTraceElement[]> entry : threadsToDump.entrySet()) {
      if(entry.getValue() != null && entry.getValue().length > 0) {
        if(entry.getKey() == mainThread) {
          dump.append("");
        }

        // Each thread's section is its describeThread line, a literal, its formatted frames and a
        // closing literal.
        dump.append(describeThread(entry.getKey()));
        dump.append("");
        dump.append(formatStackTrace(entry.getValue()));
        dump.append("");
      }
      if(stopFlag) {
        break;
      }
    }
    return dump.toString();
  }

  static String describeThread(Thread thread) {
    // A thread named "main" in state RUNNABLE gives "main RUNNABLE".
    return thread.getName() + ' ' + thread.getState();
  }

  private static String formatStackTrace(StackTraceElement[] stackTrace) {
    boolean stopFlag = Apptimize.stopFlag;
    // Null or empty stacks give an empty string.
    if(stackTrace == null || stackTrace.length == 0) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for(StackTraceElement stackTraceElement : stackTrace) {
      // The separator goes only between frames, never before the first, because it is appended
      // only once sb holds text.
      if(sb.length() > 0) {
        sb.append(strings[2]);
      }
      sb.append(stackTraceElement.toString());
      if(stopFlag) {
        break;
      }
    }
    return sb.toString();
  }
}
