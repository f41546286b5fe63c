/*
 * These tests cover how init turns settings into notifiers: one notifier per name in a
 * comma-separated list, each reading its own "<name>." settings. They also check that an unknown
 * notifier class makes init fail, and that registered threads come back oldest first until they
 * are removed.
 */
package biz.fenrevo.profiler.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.Properties;

import org.junit.Test;

public class ManagedThreadProfilerTest {

    private final ManagedThreadProfiler profiler = new ManagedThreadProfiler();

    @Test
    public void initBuildsOneNotifierForEachName() {
        Properties settings = new Properties();
        settings.setProperty(ManagedThreadProfiler.SETTING_RTCNOTIFIER_NAMES, "first,second");
        settings.setProperty("second.class", LogStacktraceNotifier.class.getName());
        settings.setProperty("first.maxLogCount", "7");
        settings.setProperty("second.maxLogCount", "9");
        profiler.init(settings);
        // The notifiers must appear in the order their names are listed.
        assertEquals(2, profiler.getNotifiers().size());
        LogStacktraceNotifier first = (LogStacktraceNotifier) profiler.getNotifiers().get(0);
        LogStacktraceNotifier second = (LogStacktraceNotifier) profiler.getNotifiers().get(1);
        assertEquals("first", first.getName());
        assertEquals(7, first.getMaxLogCount());
        assertEquals("second", second.getName());
        assertEquals(9, second.getMaxLogCount());
    }

    @Test
    public void unknownNotifierClassFailsInit() {
        Properties settings = new Properties();
        // No names list is set, so the test expects a single notifier named LogStacktraceNotifier
        // whose class setting is read; the failure message must mention the bad class name.
        settings.setProperty("LogStacktraceNotifier.class", "no.such.Notifier");
        try {
            profiler.init(settings);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("no.such.Notifier"));
        }
    }

    @Test
    public void threadsComeOldestFirstAndRemoveTakesTheHandle() throws InterruptedException {
        // Passing null properties is allowed; each call returns the handle later used for removal.
        ManagedThread older = profiler.addThread("test", new Thread(), null);
        // The 20 ms gap gives the two threads different start times, so the age order is not a
        // tie.
        Thread.sleep(20);
        ManagedThread newer = profiler.addThread("test", new Thread(), null);
        Iterator<ManagedThread> it = profiler.getManagedThreadsIteratorOrderByAge();
        assertSame(older, it.next());
        assertSame(newer, it.next());
        // Removal takes the ManagedThread handle rather than the Thread. A new iterator is fetched
        // afterwards to see the change.
        profiler.removeThread(older);
        it = profiler.getManagedThreadsIteratorOrderByAge();
        assertSame(newer, it.next());
        assertFalse(it.hasNext());
    }
}
