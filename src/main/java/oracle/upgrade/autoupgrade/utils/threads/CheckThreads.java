/*
 * Waits until none of the given thread ids belongs to a live thread in this JVM. Every five
 * seconds it reads all live thread ids from the ThreadMXBean and compares them, as decimal
 * strings, with the given list. When none match, it logs the NO_THREADS_CHECK_THREADS message and
 * returns true. Otherwise it logs the name of every live thread and polls again. An interrupt
 * during the sleep restores the interrupt flag and returns false.
 */
package oracle.upgrade.autoupgrade.utils.threads;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Waits until none of the given thread ids belongs to a live thread of this JVM.
 */

public class CheckThreads {

    private static final Language lang = Language.getInstance();

    public static boolean areDbUpgradThreadsDead(List<String> listThreadsIds, UpgLogger logger) {
        final int sleepTime = 5 * 1000;
        boolean match = true;
        while (match) {
            final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
            long[] ids = bean.getAllThreadIds();
            List<String> list = new ArrayList<>();
            for (long id : ids) {
                list.add(String.valueOf(id));
            }
            // Ids match only as exact decimal strings, so "007" never equals live id 7; an empty
            // input list is disjoint at once and returns after the first sleep.
            boolean threads = Collections.disjoint(listThreadsIds, list);
            if (threads) {
                logger.errorBoth(lang.entxt("NO_THREADS_CHECK_THREADS"));
                match = false;
            } else {
                // Logs every thread in the JVM, not just the ones still listed, so the log can be
                // long.
                Thread.getAllStackTraces().keySet().iterator().forEachRemaining(c -> logger.info(lang.entxt("THREAD_ALIVE", c.getName())));
            }
        }
        return true;
    }
}
