/*
 * Background watcher over a thread container: initialised, started, then stopped.
 */
package biz.fenrevo.profiler.core;

import java.util.Properties;

public interface Notifier {

    void init(ManagedThreadContainer managedThreadContainer, Properties settings, String name);

    void start();

    void stop();

}
