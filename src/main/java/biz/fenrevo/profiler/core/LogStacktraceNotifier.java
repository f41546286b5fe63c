/*
 * Runs a background loop that scans a managed-thread container from oldest to youngest and logs a
 * warning with the stack trace of each thread that has run longer than a configured expiration
 * time. init binds the container and reads three settings, start launches the loop on a new
 * thread, and stop sets a flag the loop checks once per pass. Each thread's warning count lives in
 * its own properties map, which caps how often the same thread is reported.
 */
package biz.fenrevo.profiler.core;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogStacktraceNotifier implements Notifier, Runnable {

    private static final Logger LOGGER = Logger.getLogger(LogStacktraceNotifier.class
            .getName());

    public static final String MT_PROPERTY_LOG_COUNT = "logCount";

    public static final long DEFAULT_THREAD_EXPIRATION_TIME = 3000;

    public static final long DEFAULT_MAX_LOG_COUNT = 5;

    public static final long DEFAULT_CHECK_FREQUENCY = 200;

    public static final String SETTING_THREAD_EXPIRATION_TIME = "threadExpirationTime";

    public static final String SETTING_MAX_LOG_COUNT = "maxLogCount";

    public static final String SETTING_MT_CHECK_FREQUENCY = "mtCheckFrequency";

    private long threadExpirationTime = DEFAULT_THREAD_EXPIRATION_TIME;

    private long maxLogCount = DEFAULT_MAX_LOG_COUNT;

    private Thread notifierThread = null;

    private long mtCheckFrequency = DEFAULT_CHECK_FREQUENCY;

    private ManagedThreadContainer mtContainer;

    private volatile boolean stopped = false;

    private String name = "logStacktraceNotifier";

    /**
     * Each setting is read under a key prefixed with the notifier's name, e.g. name
     * "LogStacktraceNotifier" gives "LogStacktraceNotifier.maxLogCount"; a missing key falls back
     * to its default, and a non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    @Override
    public void init(final ManagedThreadContainer managedThreadContainer, final Properties settings,
            final String pname) {
        mtContainer = managedThreadContainer;
        this.name = pname;
        String threadExpirationTimeString = settings.getProperty(name + "." + SETTING_THREAD_EXPIRATION_TIME,
                String.valueOf(DEFAULT_THREAD_EXPIRATION_TIME));
        threadExpirationTime = Long.parseLong(threadExpirationTimeString);

        String maxLogCountString = settings.getProperty(name + "." + SETTING_MAX_LOG_COUNT,
                String.valueOf(DEFAULT_MAX_LOG_COUNT));
        maxLogCount = Long.parseLong(maxLogCountString);

        String mtCheckFrequencyString = settings.getProperty(name + "." + SETTING_MT_CHECK_FREQUENCY,
                String.valueOf(DEFAULT_CHECK_FREQUENCY));
        mtCheckFrequency = Long.parseLong(mtCheckFrequencyString);
    }

    protected void logExpiredManagedThread(final ManagedThread mt) {
        // The count is kept in the thread's own properties map, so each managed thread is logged
        // at most maxLogCount times.
        Integer logCount = (Integer) mt.getProperties().get(MT_PROPERTY_LOG_COUNT);
        if (logCount == null) {
            logCount = 0;
        }
        // A negative maxLogCount removes the cap; with the default 5, counts 0 to 4 pass, so a
        // thread is logged five times at most.
        if ((logCount < maxLogCount) || (maxLogCount < 0)) {
            mt.getProperties().put(MT_PROPERTY_LOG_COUNT, logCount + 1);
            Thread t = mt.getThread();
            StringBuilder sb = new StringBuilder("Slow thread: [id=");
            sb.append(t.getId()).append(", name=");
            sb.append(t.getName()).append(", state=");
            sb.append(t.getState()).append(", timeElapsed(ms)=");
            // Elapsed time is wall-clock now minus the thread's recorded start time, both in
            // milliseconds.
            sb.append((new Date().getTime()) - mt.getStartTime());
            sb.append(", properties=");
            sb.append(mt.getProperties().toString());
            sb.append("], stacktrace:");
            for (StackTraceElement ste : t.getStackTrace()) {
                sb.append("\n  ").append(ste.toString());
            }
            LOGGER.warning(sb.toString());
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            // A fresh iterator is taken on every pass, so threads added or removed since the last
            // pass are seen.
            Iterator<ManagedThread> mtIterator = mtContainer.getManagedThreadsIteratorOrderByAge();
            ManagedThread mt = null;
            if (mtIterator.hasNext()) {
                mt = mtIterator.next();
            }

            long currentTime = new Date().getTime();
            // The scan stops at the first thread that has not expired, relying on the iterator
            // returning oldest first: with the default 3000 ms, a thread started 3500 ms ago is
            // logged, and one started 2000 ms ago ends the scan along with every younger one.
            while ((mt != null) && ((currentTime - mt.getStartTime()) > threadExpirationTime)) {
                this.logExpiredManagedThread(mt);
                if (mtIterator.hasNext()) {
                    mt = mtIterator.next();
                } else {
                    mt = null;
                }
            }
            // An interrupt only cuts the current sleep short and is logged; the loop keeps running
            // until stopped is set.
            try {
                Thread.sleep(mtCheckFrequency);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "thread sleep failed", e);
            }
        }
    }

    @Override
    public void start() {
        // Once stop has run, the notifier cannot be started again.
        if (stopped) {
            throw new RuntimeException("The LogStacktraceNotifier is already closed");
        }
        notifierThread = new Thread(this);
        notifierThread.start();
    }

    @Override
    public void stop() {
        // The volatile flag is read at the top of each pass, so the loop ends after its current
        // scan and sleep finish.
        stopped = true;
        if (this.notifierThread != null) {
            synchronized (notifierThread) {
                notifierThread.notify();
            }
        }
    }

    public long getThreadExpirationTime() {
        return threadExpirationTime;
    }

    public long getMaxLogCount() {
        return maxLogCount;
    }

    public Thread getNotifierThread() {
        return notifierThread;
    }

    public long getMtCheckFrequency() {
        return mtCheckFrequency;
    }

    public ManagedThreadContainer getMtContainer() {
        return mtContainer;
    }

    public boolean isStopped() {
        return stopped;
    }

    public String getName() {
        return name;
    }

}
