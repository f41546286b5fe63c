/*
 * These tests check which sorted concurrent set ConcurrentFactoryUtil hands out. On the running
 * JVM both factory methods should return java.util.concurrent.ConcurrentSkipListSet. The second
 * test loads a fresh copy of the class that sees a faked specification version of 1.5, and expects
 * the emory backport set instead.
 */
package biz.fenrevo.profiler.backport;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.junit.Test;

public class ConcurrentFactoryUtilTest {

    /**
     * Adding 1, 3, 2 and expecting [3, 2, 1] shows that the comparator passed to the factory, not
     * insertion order, decides the iteration order.
     */
    private static void assertReverseOrdered(final Set<Integer> set) {
        set.addAll(Arrays.asList(1, 3, 2));
        assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(set.toArray()));
    }

    @Test
    public void createsTheRunningJavasSetOrderedByTheComparator() {
        Set<Integer> set = ConcurrentFactoryUtil.createConcurrentSkipListSet(Collections.<Integer>reverseOrder());
        assertEquals(java.util.concurrent.ConcurrentSkipListSet.class, set.getClass());
        assertReverseOrdered(set);
        assertEquals(java.util.concurrent.ConcurrentSkipListSet.class,
                ConcurrentFactoryUtil.createConcurrentSkipListSet().getClass());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void createsTheBackportSetOnJava15() throws Exception {
        String version = System.getProperty("java.specification.version");
        // The loader's parent is the system loader's parent, so ConcurrentFactoryUtil is not
        // delegated to the test's class path and is loaded anew from its own code source.
        URLClassLoader loader = new URLClassLoader(new URL[] {
            ConcurrentFactoryUtil.class.getProtectionDomain().getCodeSource().getLocation(),
            edu.emory.mathcs.backport.java.util.concurrent.ConcurrentSkipListSet.class.getProtectionDomain()
                    .getCodeSource().getLocation()}, ClassLoader.getSystemClassLoader().getParent());
        // The property is set before the class is loaded through the new loader, so the fresh copy
        // sees 1.5 from its first use; the finally block restores it for later tests.
        System.setProperty("java.specification.version", "1.5");
        try {
            Class<?> util = loader.loadClass(ConcurrentFactoryUtil.class.getName());
            Set<Integer> set = (Set<Integer>) util.getMethod("createConcurrentSkipListSet", Comparator.class)
                    .invoke(null, Collections.<Integer>reverseOrder());
            assertEquals("edu.emory.mathcs.backport.java.util.concurrent.ConcurrentSkipListSet",
                    set.getClass().getName());
            assertReverseOrdered(set);
            // The no-argument factory must pick the same implementation as the comparator one.
            assertEquals(set.getClass(), util.getMethod("createConcurrentSkipListSet").invoke(null).getClass());
        } finally {
            System.setProperty("java.specification.version", version);
        }
    }
}
