/*
 * Each timing test configures a notifier under the prefix "n" and registers the current thread
 * with the profiler. It then sleeps one second and removes the thread. Finally it checks the
 * captured log lines and the log count that the notifier wrote into the thread's properties map.
 * The capture is created before the notifier and closed after it is stopped.
 */
package biz.fenrevo.profiler.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class LogStacktraceNotifierTest {

    private final LogCapture log = new LogCapture();

    private final ManagedThreadProfiler profiler = new ManagedThreadProfiler();

    private final LogStacktraceNotifier notifier = new LogStacktraceNotifier();

    @After
    public void tearDown() {
        notifier.stop();
        log.close();
    }

    /**
     * The "n." prefix must match the name given to init. A check frequency of 10 ms gives many
     * checks within the one-second sleep.
     */
    private Map<String, Serializable> profileSlowWork(final String expirationTime, final String maxLogCount)
            throws InterruptedException {
        Properties settings = new Properties();
        settings.setProperty("n.threadExpirationTime", expirationTime);
        settings.setProperty("n.maxLogCount", maxLogCount);
        settings.setProperty("n.mtCheckFrequency", "10");
        notifier.init(profiler, settings, "n");
        notifier.start();
        Map<String, Serializable> properties = new HashMap<String, Serializable>();
        // The test passes its own map so it can still read what the notifier stored after the
        // thread is removed.
        ManagedThread mt = profiler.addThread("test", Thread.currentThread(), properties);
        Thread.sleep(1000);
        profiler.removeThread(mt);
        return properties;
    }

    @Test
    public void logsASlowThreadAtMostMaxLogCountTimes() throws InterruptedException {
        // The 100 ms expiry is well under the 1000 ms sleep, so the thread becomes overdue; the
        // cap of 2 must stop logging at two messages, and the stored count must match.
        Map<String, Serializable> properties = profileSlowWork("100", "2");
        assertEquals(2, log.getMessages().size());
        assertEquals(2, properties.get(LogStacktraceNotifier.MT_PROPERTY_LOG_COUNT));
    }

    @Test
    public void negativeMaxLogCountKeepsLogging() throws InterruptedException {
        Map<String, Serializable> properties = profileSlowWork("100", "-1");
        // With -1 there is no cap; the only bound is a loose one, and the stored count must equal
        // the number of messages.
        assertTrue(log.getMessages().size() > 5);
        assertEquals(log.getMessages().size(), properties.get(LogStacktraceNotifier.MT_PROPERTY_LOG_COUNT));
    }

    @Test
    public void threadWithinExpirationTimeIsNotLogged() throws InterruptedException {
        // A 60000 ms expiry is never reached in one second, so nothing is logged and the count
        // property is never created.
        Map<String, Serializable> properties = profileSlowWork("60000", "5");
        assertEquals(0, log.getMessages().size());
        assertEquals(null, properties.get(LogStacktraceNotifier.MT_PROPERTY_LOG_COUNT));
    }

    /**
     * A stopped notifier must not start again, even though it was never started.
     */
    @Test(expected = RuntimeException.class)
    public void stoppedNotifierRefusesStart() {
        notifier.init(profiler, new Properties(), "n");
        notifier.stop();
        notifier.start();
    }
}
