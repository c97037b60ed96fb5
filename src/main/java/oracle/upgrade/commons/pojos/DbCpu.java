package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * Immutable value class
 * <br>wrapper for the number of CPU of the database VM
 */
public class DbCpu implements Serializable {

    private static final long serialVersionUID = -7664942171988593745L;
    private final int           cpuCount;
    private final int       threadsPerCpu;

    public DbCpu(int cpuCount, int threadsPerCpu) {
        this.cpuCount = cpuCount;
        this.threadsPerCpu = threadsPerCpu;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public int getThreadsPerCpu() {
        return threadsPerCpu;
    }

    /**
     *
     * @return total of threads of this host
     */
    public int getTotalThreads() { return getThreadsPerCpu() * getCpuCount(); }

    @Override
    public String toString() {
        return "DbCpu{" +
                "cpuCount=" + cpuCount +
                ", threadsPerCpu=" + threadsPerCpu +
                '}';
    }
}
