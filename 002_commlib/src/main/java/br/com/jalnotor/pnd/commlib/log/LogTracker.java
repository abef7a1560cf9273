/*
 * Keeps a process-wide, bounded list of timestamped log lines and pushes each new line to
 * registered listeners. All state is static and unsynchronized, so callers share one list and one
 * listener set.
 */
package br.com.jalnotor.pnd.commlib.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class LogTracker {

    private static final int LOG_ELEMENTS_MAX = 1000;
    private static LinkedList<String> mLogList = new LinkedList<String>();
    private static List<LogTrackerListener> mLogListener = new ArrayList<LogTrackerListener>();
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat(" - HH:mm:ss  dd-MM-yyyy ", Locale.getDefault());
    private static Calendar sCalendar = Calendar.getInstance();

    public static void add(String entry){
        // Keeps at most 1000 entries: when the list is full, the oldest entry is dropped before
        // the new one is appended.
        if (mLogList.size() == LOG_ELEMENTS_MAX){
            mLogList.removeFirst();
        }
        sCalendar.setTimeInMillis(System.currentTimeMillis());
        // Builds a line of the form " - HH:mm:ss  dd-MM-yyyy " followed by the entry in double
        // quotes and CRLF.
        String sNewLogEntry = sDateFormat.format(sCalendar.getTime()) + "\"" + entry + "\"\r\n";
        mLogList.addLast(sNewLogEntry);
        notifyListener(sNewLogEntry);
    }

    public static List<String> getLogList(){
        // Returns the live list itself, so changes made through it alter the log.
        return mLogList;
    }

    public static void clearLog(){
        mLogList.clear();
    }

    public static void addListener(LogTrackerListener logListener){
        mLogListener.add(logListener);
    }

    public static void removeListener(LogTrackerListener logListener){
        mLogListener.remove(logListener);
    }

    private static void notifyListener(String entry){
        for(LogTrackerListener log_listener : mLogListener){
            // Listeners run synchronously on the caller's thread, after the entry is stored.
            log_listener.onLogAdd(entry);
        }
    }

}
