/*
 * Registers each request's thread with a ManagedThreadProfiler for the length of the request, so
 * its notifiers can report requests that run too long. init either looks up a shared profiler in
 * JNDI or builds and starts its own from settings taken from JNDI or an init parameter. destroy
 * stops the profiler only when this filter built it.
 */
package biz.fenrevo.profiler.web;

import biz.fenrevo.profiler.core.ManagedThread;
import biz.fenrevo.profiler.core.ManagedThreadProfiler;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ManagedThreadProfilerFilter implements Filter {

    public static final String MTP_JNDI_NAME = "biz.fenrevo.profiler.mtp.jndi.name";

    public static final String MTP_SETTINGS_JNDI_NAME = "biz.fenrevo.profiler.mtp.settings.jndi.name";

    public static final String MTP_SETTINGS = "biz.fenrevo.profiler.mtp.settings";

    private ManagedThreadProfiler profiler = null;

    /**
     * True only when this filter created the profiler and is therefore responsible for stopping
     * it.
     */
    private boolean profilerStandalone = false;

    @Override
    public void destroy() {
        if (profilerStandalone) {
            profiler.stop();
        }
        profiler = null;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // Passing null properties gives the thread an empty properties map of its own.
        ManagedThread managedThread = profiler.addThread("servletFilter", Thread.currentThread(), null);
        // Removal sits in finally so the thread is unregistered even when the chain throws;
        // otherwise a finished request would stay in the set and keep showing up as slow.
        try {
            chain.doFilter(request, response);
        } finally {
            profiler.removeThread(managedThread);
        }
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        String mtpJndiName = filterConfig.getInitParameter(MTP_JNDI_NAME);
        // A profiler found in JNDI is used as is: it is neither initialised nor started here, and
        // destroy leaves it running.
        if (mtpJndiName != null) {
            try {
                InitialContext context = new InitialContext();
                profilerStandalone = false;
                profiler = (ManagedThreadProfiler) context.lookup(mtpJndiName);
            } catch (NamingException e) {
                throw new ServletException("Cannot get MTP from JNDI with name + " + mtpJndiName, e);
            }
        } else {
            profiler = new ManagedThreadProfiler();
            profilerStandalone = true;
            String mtpSettingsJndiName = filterConfig.getInitParameter(MTP_SETTINGS_JNDI_NAME);

            Properties settings = null;
            if (mtpSettingsJndiName != null) {
                try {
                    InitialContext context = new InitialContext();
                    settings = (Properties) context.lookup(mtpSettingsJndiName);
                } catch (NamingException e) {
                    throw new ServletException("Cannot get MTP settings from JNDI with name + " + mtpSettingsJndiName,
                            e);
                }
            } else {
                // Without a settings JNDI name, the init parameter is parsed as properties text,
                // e.g. "LogStacktraceNotifier.maxLogCount=10"; with neither parameter the empty
                // Properties leaves the profiler on all its defaults.
                settings = new Properties();
                String mtpSettings = filterConfig.getInitParameter(MTP_SETTINGS);
                if (mtpSettings != null) {
                    try {
                        settings.load(new StringReader(mtpSettings));
                    } catch (IOException e) {
                        throw new ServletException("Cannot load properties for MTP: " + mtpSettings, e);
                    }
                }
            }
            // init must come before start, since start only runs the notifiers that init created.
            profiler.init(settings);
            profiler.start();
        }
    }

}
