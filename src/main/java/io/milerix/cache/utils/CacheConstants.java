/*
 * Holds the job-type and job-status strings, the control-table collection name and two timestamp
 * column names. It also holds two file paths, which are read from the static configuration once,
 * when the class is initialized.
 */
package io.milerix.cache.utils;

import milerix.tools.config.IWConf;

public class CacheConstants {

    public class JobType {
        public static final String GENERATE_CACHE = "generate_cache";
        public static final String DESTROY_CACHE = "destroy_cache";
    }

    /**
     * This class is package-private, so only code in this package, such as Utils, can name the
     * collection.
     */
    class Collections {
        static final String CONTROL_TABLE = "control_table";
    }

    public class JobStatus {
        public static final String COMPLETED = "completed";
        public static final String FAILED = "failed";
    }

    public static final String IGNITE_CONF_PATH = IWConf.getStaticConf().getString("ignite_conf_path");
    static final String IGNITE_SPARK_CONF_PATH = IWConf.getStaticConf().getString("ignite_spark_conf_path");

    static final String PIPELINE_TIMESTAMP_COLUMN = "ziw_updated_timestamp";
    static final String SOURCE_TIMESTAMP_COLUMN = "ziw_target_start_timestamp";

}
