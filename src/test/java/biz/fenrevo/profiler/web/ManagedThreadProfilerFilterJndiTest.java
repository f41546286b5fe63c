/*
 * These tests cover the filter's JNDI paths: a running profiler bound under a name, a Properties
 * object bound under a name, and a name with nothing bound. A map-backed InitialContextFactory is
 * installed for the whole class through the standard initial-context system property. Each test's
 * bindings are cleared in tearDown.
 */
package biz.fenrevo.profiler.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.fenrevo.profiler.core.LogCapture;
import biz.fenrevo.profiler.core.LogStacktraceNotifier;
import biz.fenrevo.profiler.core.ManagedThread;
import biz.fenrevo.profiler.core.ManagedThreadProfiler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ManagedThreadProfilerFilterJndiTest {

    /**
     * Static because JNDI creates the factory from its class name and gives it no link to the test
     * instance.
     */
    private static final Map<String, Object> BOUND = new HashMap<String, Object>();

    /**
     * Serves the objects in BOUND as the container's JNDI would.
     */
    public static class MapContextFactory implements InitialContextFactory {
        @Override
        public Context getInitialContext(final Hashtable<?, ?> environment) {
            // Every proxied Context method takes its first argument as the name. A lookup returns
            // the bound object, or throws NameNotFoundException as an unbound name would.
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(final Object proxy, final Method method, final Object[] args)
                                throws NameNotFoundException {
                            if (!BOUND.containsKey(args[0])) {
                                throw new NameNotFoundException(String.valueOf(args[0]));
                            }
                            return BOUND.get(args[0]);
                        }
                    });
        }
    }

    private final LogCapture log = new LogCapture();

    private final ManagedThreadProfilerFilter filter = new ManagedThreadProfilerFilter();

    private final ManagedThreadProfiler profiler = new ManagedThreadProfiler();

    @BeforeClass
    public static void setUpJndi() {
        // With this property set, each new InitialContext in the filter is built by
        // MapContextFactory.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MapContextFactory.class.getName());
    }

    @AfterClass
    public static void tearDownJndi() {
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    @After
    public void tearDown() {
        // The test stops its own profiler here because the filter is expected to leave a profiler
        // it was given running.
        profiler.stop();
        log.close();
        BOUND.clear();
    }

    @Test
    public void usesTheBoundProfilerAndLeavesItRunning() throws Exception {
        // The profiler is initialised with empty settings and started before it is bound and the
        // filter is initialised.
        profiler.init(new Properties());
        profiler.start();
        BOUND.put("mtp/profiler", profiler);
        filter.init(ManagedThreadProfilerFilterTest.config(ManagedThreadProfilerFilter.MTP_JNDI_NAME, "mtp/profiler"));
        final Set<ManagedThread> threads = profiler.getManagedThreads();
        try {
            filter.doFilter(null, null, new FilterChain() {
                @Override
                public void doFilter(final ServletRequest request, final ServletResponse response)
                        throws ServletException {
                    // While the chain runs, the request thread must be the registered thread.
                    assertSame(Thread.currentThread(), threads.iterator().next().getThread());
                    // Throwing from the chain checks that the filter passes the same exception on
                    // and still removes the thread afterwards.
                    throw new ServletException("request failed");
                }
            });
            fail();
        } catch (ServletException e) {
            assertEquals("request failed", e.getMessage());
        }
        assertTrue(threads.isEmpty());
        filter.destroy();
        // Destroying the filter must not stop a profiler it looked up rather than built.
        assertFalse(((LogStacktraceNotifier) profiler.getNotifiers().get(0)).isStopped());
    }

    @Test
    public void appliesSettingsBoundInJndi() throws Exception {
        // A 100 ms expiry, at most one message and 10 ms checks: the 1000 ms request below is
        // overdue, so exactly one message is expected.
        Properties settings = new Properties();
        settings.setProperty("LogStacktraceNotifier.threadExpirationTime", "100");
        settings.setProperty("LogStacktraceNotifier.maxLogCount", "1");
        settings.setProperty("LogStacktraceNotifier.mtCheckFrequency", "10");
        BOUND.put("mtp/settings", settings);
        filter.init(ManagedThreadProfilerFilterTest.config(ManagedThreadProfilerFilter.MTP_SETTINGS_JNDI_NAME,
                "mtp/settings"));
        filter.doFilter(null, null, ManagedThreadProfilerFilterTest.sleepingChain(1000));
        filter.destroy();
        assertEquals(1, log.getMessages().size());
    }

    @Test(expected = ServletException.class)
    public void unboundProfilerNameFailsInit() throws ServletException {
        // An unbound profiler name must surface as a ServletException from init.
        filter.init(ManagedThreadProfilerFilterTest.config(ManagedThreadProfilerFilter.MTP_JNDI_NAME, "mtp/missing"));
    }
}
