/*
 * These tests cover a filter configured with inline properties text. A fast request must produce
 * no log lines. A slow one must be logged up to the cap with the request thread's stack. After
 * destroy, no thread may still be running notifier code. The config and sleepingChain helpers are
 * shared with the JNDI test.
 */
package biz.fenrevo.profiler.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.fenrevo.profiler.core.LogCapture;
import biz.fenrevo.profiler.core.LogStacktraceNotifier;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.After;
import org.junit.Test;

public class ManagedThreadProfilerFilterTest {

    private final LogCapture log = new LogCapture();

    private final ManagedThreadProfilerFilter filter = new ManagedThreadProfilerFilter();

    @After
    public void tearDown() {
        log.close();
    }

    /**
     * Only the given parameter has a value and the servlet context is null, so the filter must
     * work from that one parameter alone.
     */
    static FilterConfig config(final String name, final String value) {
        return new FilterConfig() {
            @Override
            public String getFilterName() {
                return "profiler";
            }

            @Override
            public ServletContext getServletContext() {
                return null;
            }

            @Override
            public String getInitParameter(final String pname) {
                return name.equals(pname) ? value : null;
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return Collections.enumeration(Collections.singleton(name));
            }
        };
    }

    static FilterChain sleepingChain(final long millis) {
        return new FilterChain() {
            @Override
            public void doFilter(final ServletRequest request, final ServletResponse response) {
                // Interruption is wrapped in an unchecked exception because this doFilter declares
                // no checked exceptions.
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /**
     * Scans every live thread's stack for a frame whose class is exactly LogStacktraceNotifier, so
     * frames in its nested classes do not count.
     */
    private static boolean notifierRunning() {
        for (StackTraceElement[] stackTrace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stackTrace) {
                if (element.getClassName().equals(LogStacktraceNotifier.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void logsSlowRequestsWithInlineSettings() throws Exception {
        // Properties-file text separated by "\n", with keys under the LogStacktraceNotifier
        // prefix.
        filter.init(config(ManagedThreadProfilerFilter.MTP_SETTINGS, "LogStacktraceNotifier.threadExpirationTime=100\n"
                + "LogStacktraceNotifier.maxLogCount=2\nLogStacktraceNotifier.mtCheckFrequency=10"));
        FilterChain chain = sleepingChain(0);
        filter.doFilter(null, null, chain);
        // Waiting 300 ms, three times the expiry, shows that a request which already finished is
        // not logged afterwards.
        Thread.sleep(300);
        assertEquals(0, log.getMessages().size());

        chain = sleepingChain(1000);
        filter.doFilter(null, null, chain);
        // 1000 ms against a 100 ms expiry with a cap of 2 gives exactly two messages.
        assertEquals(2, log.getMessages().size());
        for (String message : log.getMessages()) {
            // The filter runs on the test thread, so each message must name that thread's id and
            // include the chain's doFilter frame from its stack.
            assertTrue(message.startsWith("Slow thread: [id=" + Thread.currentThread().getId() + ","));
            assertTrue(message.contains(chain.getClass().getName() + ".doFilter("));
        }

        filter.destroy();
        // The pause gives the notifier thread time to exit before the stacks are scanned.
        Thread.sleep(300);
        assertFalse(notifierRunning());
    }
}
