package oracle.upgrade.autoupgrade.utils.profiler;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * ThreadProfiler to determine AutoUpgrade threads consumption
 */
public class ThreadsProfiler {
    static ThreadMXBean tMXBean =  ManagementFactory.getThreadMXBean();

    /**
     * Retrieved AutoUpgrade PeakThreadCount
     * @return The count of threads at its peak
     */
    public static int getMaxThread () {
        return tMXBean.getPeakThreadCount();
    }

    /**
     * Retrieved AutoUpgrade ThreadCount
     * @return Returns the current number of live threads including both daemon and non-daemon threads.
     */
    public static int getCurrentThreadCount () {
        return tMXBean.getThreadCount();
    }
}
