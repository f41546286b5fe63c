package biz.fenrevo.profiler.backport;

import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Utility that produces compatible instances for the Concurrent collections.
 */
public final class ConcurrentFactoryUtil {

    private static JavaSpecVersion javaSpecVersion = null;

    static {
        // The version is compared as a string, so "1.5" sorts below "1.6" while "1.6", "1.7" and
        // "1.8" do not; a value missing from the system properties would throw here during class
        // initialization.
        String javaSpecVersionString = System.getProperty("java.specification.version");
        if (javaSpecVersionString.compareTo("1.6") < 0) {
            javaSpecVersion = JavaSpecVersion.JAVA_1_5;
        } else {
            javaSpecVersion = JavaSpecVersion.JAVA_1_6;
        }
    }

    /**
     * Hidden constructor of the utility class.
     */
    private ConcurrentFactoryUtil() {
        // hidden constructor
    }

    /**
     * Creates the appropriate ConcurrentSkipListSet instance according to the current Java
     * environment and its specification version. If <code>System.getProperty("java.specification.version")</code>
     * is at least 1.6 then a
     * {@link ConcurrentSkipListSet java.util.concurrent.ConcurrentSkipListSet}
     * instance will be created, otherwise a
     * {@link edu.emory.mathcs.backport.java.util.concurrent.ConcurrentSkipListSet ConcurrentSkipListSet}
     * will be created.
     *
     * @param <E>
     *            The generic type of the collection.
     * @return A {@link Set Set} instance from a Concurrent collection that is compatible with the running Java
     *         version.
     */
    public static <E> Set<E> createConcurrentSkipListSet() {
        // Only these two constants exist, so this branch is taken on every specification version
        // that did not compare below "1.6".
        if (javaSpecVersion.ordinal() >= JavaSpecVersion.JAVA_1_6.ordinal()) {
            return new ConcurrentSkipListSet<E>();
        } else {
            // The backport set is built without type arguments, so the returned Set is an
            // unchecked, raw conversion.
            return new edu.emory.mathcs.backport.java.util.concurrent.ConcurrentSkipListSet();
        }
    }

    /**
     * Creates the appropriate ConcurrentSkipListSet instance according to the current Java
     * environment and its specification version. If <code>System.getProperty("java.specification.version")</code>
     * is at least 1.6 then a
     * {@link ConcurrentSkipListSet java.util.concurrent.ConcurrentSkipListSet}
     * instance will be created, otherwise a
     * {@link edu.emory.mathcs.backport.java.util.concurrent.ConcurrentSkipListSet ConcurrentSkipListSet}
     * will be created.
     *
     * @param <E>
     *            The generic type of the collection.
     * @param comparator
     *            The comparator to be used for the order of the elements in the set.
     * @return A {@link Set Set} instance from a Concurrent collection that is compatible with the running Java
     *         version.
     */
    public static <E> Set<E> createConcurrentSkipListSet(final Comparator<E> comparator) {
        if (javaSpecVersion.ordinal() >= JavaSpecVersion.JAVA_1_6.ordinal()) {
            return new ConcurrentSkipListSet<E>(comparator);
        } else {
            // The comparator is handed on unchanged; its ordering decides what the set treats as
            // duplicate elements, for either implementation.
            return new edu.emory.mathcs.backport.java.util.concurrent.ConcurrentSkipListSet(comparator);
        }
    }
}
