/*
 * Keeps recent log lines in memory and pushes each new line to every registered LogListener. Each
 * line is the current time and date, then the message in double quotes, ending with CRLF.
 */
package app.comm.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class CommLog
{
    private static LinkedList<String> logLines = new LinkedList<String>();
    private static List<LogListener> listeners = new ArrayList<LogListener>();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(" - HH:mm:ss  dd-MM-yyyy ", Locale.getDefault());
    private static Calendar calendar = Calendar.getInstance();
    public static void log(String msg)
    {
        // Capped at 1000 lines: once full, the oldest line is dropped before the new one is
        // appended, so the size stays at 1000.
        if(logLines.size()==1000)
            logLines.removeFirst();
        calendar.setTimeInMillis(System.currentTimeMillis());
        String line = dateFormat.format(calendar.getTime())+"\""+msg+"\""+"\r\n";
        logLines.addLast(line);
        notifyListeners(line);
    }
    private static void notifyListeners(String line)
    {
        for(LogListener listener : listeners)
        {
            listener.onLog(line);
        }
    }
}
