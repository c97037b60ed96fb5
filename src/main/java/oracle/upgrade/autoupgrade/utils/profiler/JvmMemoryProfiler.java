package oracle.upgrade.autoupgrade.utils.profiler;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

import oracle.upgrade.commons.context.Constants;

/**
 * JvmMemoryProfiler to determine AutoUpgrade resource consumption
 */
public class JvmMemoryProfiler {

    static MemoryMXBean memoryMXBean =  ManagementFactory.getMemoryMXBean();

    /**
     * Retrieved AutoUpgrade JVM memory utilization
     * @return The MB of memory usage
     *
     */
    public static long getMemoryUsage () {
        long mem = memoryMXBean.getHeapMemoryUsage().getUsed() +
                memoryMXBean.getNonHeapMemoryUsage().getUsed();
        mem = mem / Constants.c_mb;
        return mem;
    }
}
