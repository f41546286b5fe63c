/*
 * Registry of watched threads that callers add and remove and notifiers iterate by age.
 */
package biz.fenrevo.profiler.core;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public interface ManagedThreadContainer {

    ManagedThread addThread(String category, Thread thread, Map<String, Serializable> properties);

    Iterator<ManagedThread> getManagedThreadsIteratorOrderByAge();

    void removeThread(ManagedThread managedThread);
}
