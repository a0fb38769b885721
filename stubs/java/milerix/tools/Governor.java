package milerix.tools;

import org.apache.log4j.Logger;

/**
 * Stand-in for the maker's library, which can't be had here: the governance events of a table's
 * cache, only logged.
 */
public class Governor {

    private static Logger logger = Logger.getLogger(Governor.class);

    public static void tableGenerateCacheCompleted(String jobId, String tableId, String jobType) {
        log("generate cache completed", jobId, tableId, jobType);
    }

    public static void tableGenerateCacheFailed(String jobId, String tableId, String jobType) {
        log("generate cache failed", jobId, tableId, jobType);
    }

    public static void tableDestroyCacheCompleted(String jobId, String tableId, String jobType) {
        log("destroy cache completed", jobId, tableId, jobType);
    }

    public static void tableDestroyCacheFailed(String jobId, String tableId, String jobType) {
        log("destroy cache failed", jobId, tableId, jobType);
    }

    private static void log(String event, String jobId, String tableId, String jobType) {
        logger.info(String.format("Governor: %s for table %s, job %s (%s)", event, tableId, jobId, jobType));
    }
}
