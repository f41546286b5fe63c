/*
 * Two Java specification levels compared by ordinal in the backport factory.
 */
package biz.fenrevo.profiler.backport;

public enum JavaSpecVersion {

    JAVA_1_5,

    JAVA_1_6

}
