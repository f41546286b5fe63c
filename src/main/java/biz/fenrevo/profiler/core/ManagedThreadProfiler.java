/*
 * Keeps a concurrent set of managed threads ordered by start time and owns the notifiers that
 * watch it. init builds each notifier named in the settings by reflection and initialises it with
 * this container, after which start and stop forward to every notifier in list order. addThread
 * registers a thread with the current time and removeThread drops it, and the set's ordering is
 * what lets a notifier walk them oldest first.
 */
package biz.fenrevo.profiler.core;

import biz.fenrevo.profiler.backport.ConcurrentFactoryUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ManagedThreadProfiler implements ManagedThreadContainer {

    public static final String SETTING_RTCNOTIFIER_NAMES = "ManagedThreadProfiler.rtcNotifiers";

    public static final String SETTING_NOTIFIER_CLASS = "class";

    /**
     * Orders by start time, then category, then thread id, so two entries are equal only when all
     * three match; adding one that matches an existing entry leaves the set unchanged.
     */
    private Set<ManagedThread> managedThreads = ConcurrentFactoryUtil
            .createConcurrentSkipListSet(new Comparator<ManagedThread>() {
                @Override
                public int compare(final ManagedThread o1, final ManagedThread o2) {
                    if (o1.getStartTime() < o2.getStartTime()) {
                        return -1;
                    } else if (o1.getStartTime() > o2.getStartTime()) {
                        return 1;
                    }

                    int result = o1.getCategory().compareTo(o2.getCategory());

                    if (result != 0) {
                        return result;
                    }

                    long id1 = o1.getThread().getId();
                    long id2 = o2.getThread().getId();

                    if (id1 < id2) {
                        return -1;
                    } else if (id1 > id2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

    private List<Notifier> notifiers = new ArrayList<Notifier>();

    public Set<ManagedThread> getManagedThreads() {
        return managedThreads;
    }

    public List<Notifier> getNotifiers() {
        return notifiers;
    }

    /**
     * The start time is taken here, so it reflects when the thread was registered, not when the
     * thread itself began.
     */
    @Override
    public ManagedThread addThread(final String category, final Thread thread, final Map<String, Serializable> properties) {
        ManagedThread mt = new ManagedThread(category, (new Date()).getTime(), thread, properties);
        managedThreads.add(mt);
        return mt;
    }

    @Override
    public Iterator<ManagedThread> getManagedThreadsIteratorOrderByAge() {
        return managedThreads.iterator();
    }

    /**
     * With no settings the name list is "LogStacktraceNotifier" and its class defaults to
     * LogStacktraceNotifier, so exactly one such notifier is built. Names are split on commas
     * without trimming, so "A, B" looks up " B.class". A class that cannot be loaded or
     * instantiated ends the loop with a RuntimeException, leaving earlier notifiers in the list.
     */
    public void init(final Properties settings) {
        String notifierNames = settings.getProperty(SETTING_RTCNOTIFIER_NAMES,
                "LogStacktraceNotifier");
        String[] names = notifierNames.split(",");
        for (int i = 0; i < names.length; i++) {
            String notifierClassName = settings.getProperty(names[i] + "." + SETTING_NOTIFIER_CLASS,
                    LogStacktraceNotifier.class.getName());
            try {
                Class<?> notifierClass = Class.forName(notifierClassName);
                Notifier notifier = (Notifier) notifierClass.newInstance();
                notifier.init(this, settings, names[i]);
                notifiers.add(notifier);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find notifier class: " + notifierClassName, e);
            } catch (InstantiationException e) {
                throw new RuntimeException("Could not instantiate notifier class: " + notifierClassName, e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not access notifier class: " + notifierClassName, e);
            }
        }

    }

    /**
     * The set finds the entry through the comparator, so the argument must match on start time,
     * category and thread id.
     */
    @Override
    public void removeThread(final ManagedThread managedThread) {
        managedThreads.remove(managedThread);
    }

    public void start() {
        for (Notifier n : notifiers) {
            n.start();
        }
    }

    public void stop() {
        for (Notifier n : notifiers) {
            n.stop();
        }
    }
}
