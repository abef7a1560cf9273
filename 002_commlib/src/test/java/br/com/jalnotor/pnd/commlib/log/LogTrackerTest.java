/*
 * LogTracker keeps only the newest 1000 entries, while a listener gets each entry added until it
 * is removed. Here e0 to e1000 (1001 entries) and then "late" are added. The oldest two drop out,
 * so e2 comes first, e1000 sits at 998 and "late" at 999, and the listener saw 1001. Clearing
 * empties the list fetched earlier, so getLogList hands out the live list.
 */
package br.com.jalnotor.pnd.commlib.log;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LogTrackerTest {

    @Test
    public void keepsLastThousandStampedEntriesAndTellsListeners() {
        List<String> told = new ArrayList<>();
        LogTrackerListener listener = told::add;
        LogTracker.addListener(listener);
        for (int i = 0; i <= 1000; i++) LogTracker.add("e" + i);
        LogTracker.removeListener(listener);
        LogTracker.add("late");
        List<String> log = LogTracker.getLogList();
        assertEquals(1000, log.size());
        assertEquals(1001, told.size());
        assertTrue(log.get(0).endsWith("\"e2\"\r\n"));
        // Each entry is " - ", a time of two-digit groups, two spaces, a two-digit, two-digit,
        // four-digit date, then the quoted text and CRLF.
        assertTrue(log.get(998), log.get(998).matches(" - \\d\\d:\\d\\d:\\d\\d  \\d\\d-\\d\\d-\\d{4} \"e1000\"\r\n"));
        LogTracker.clearLog();
        assertTrue(log.isEmpty());
    }
}
