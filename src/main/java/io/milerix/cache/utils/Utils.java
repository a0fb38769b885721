/*
 * Helpers for cache jobs: they update job progress, build a Spark config and the SELECT that reads
 * a table, and keep per-run records in the control table. createControlTable inserts one record
 * with a watermark entry for the table. getWaterMarkMap returns the watermark map of the matching
 * record with the latest end date. updateContextForTimeRange turns a high watermark into the time
 * bounds of an append read, and generateSQL writes those bounds into the WHERE clause.
 */
package io.milerix.cache.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;

import io.milerix.cache.dto.ControlTable;
import io.milerix.cache.dto.Job;
import io.milerix.cache.dto.Table;
import io.milerix.cache.dto.Watermark;
import io.milerix.cache.dto.builder.ControlTableBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.spark.SparkConf;
import org.bson.types.ObjectId;

public class Utils {

    public static void startProgress(String jobId) {
        ProgressUtil progressUtil = new ProgressUtil();
        progressUtil.updateJobStartTime(jobId);
        progressUtil.updateStatus(jobId, "running");
    }

    public static void endJob(String status, String jobId) {
        ProgressUtil progressUtil = new ProgressUtil();
        progressUtil.updateStatus(jobId, status);
        progressUtil.updateJobEndTime(jobId);
    }

    /**
     * Selects the whole table, narrowed on the timestamp column when either bound is set. With
     * both bounds set, it uses an inclusive BETWEEN. With only fromTS set, it uses a strict
     * greater-than, and with only toTS set, a strict less-than. Bounds are written with
     * Timestamp.toString inside single quotes.
     */
    public static String generateSQL(Table context) {
        StringBuilder bldr = new StringBuilder();
        bldr.append("SELECT * FROM ");
        bldr.append(String.format("`%s`.`%s`", escapeIdentifier(context.dbName), escapeIdentifier(context.tableName)));
        if (context.fromTS != null || context.toTS != null) {
            bldr.append(" WHERE ");
            if (context.fromTS != null && context.toTS != null) {
                bldr.append(String.format("`%s` BETWEEN '%s' AND '%s'",
                        escapeIdentifier(context.timestampColumn),
                        context.fromTS.toString(),
                        context.toTS.toString()));
            } else if (context.fromTS != null) {
                bldr.append(String.format("`%s` > '%s'",
                        escapeIdentifier(context.timestampColumn),
                        context.fromTS.toString()));
            } else {
                bldr.append(String.format("`%s` < '%s'",
                        escapeIdentifier(context.timestampColumn),
                        context.toTS.toString()));
            }
        }
        return bldr.toString();
    }

    // Doubles backticks so a name cannot break out of its backtick quoting
    private static String escapeIdentifier(String name) {
        // A null name stays null, and String.format then prints it as the text null.
        return name == null ? null : name.replace("`", "``");
    }

    /**
     * Builds a SparkConf from the properties file at IGNITE_SPARK_CONF_PATH.
     * @return Spark Conf
     * @throws IOException
     */

    public static SparkConf getSparkConf() throws IOException {
        SparkConf sparkConf = new SparkConf();
        Properties properties = new Properties();
        File file = new File(CacheConstants.IGNITE_SPARK_CONF_PATH);
        // try-with-resources closes the stream even when load fails. A missing file throws
        // FileNotFoundException, which reaches the caller as an IOException.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            properties.load(inputStream);
        }
        properties.stringPropertyNames().forEach(i -> {
            sparkConf.set(i, properties.getProperty(i));
        });
        return sparkConf;
    }

    public static void createControlTable(boolean success, Job job, Map<String, Watermark> watermarkMap, String tableId) {
        Date startTime = new Date();
        // getBuildStartedAt is read as epoch milliseconds. The same Date serves as the record's
        // start date and as the second argument of the new Watermark.
        startTime.setTime(job.getBuildStartedAt());
        ControlTableBuilder ct = new ControlTableBuilder()
                .setJobId(job.getId())
                .setSuccess(success)
                .setEndDate(new Date())
                .setJobType(job.getJobType())
                .setTableId(new ObjectId(tableId))
                .setStartDate(startTime);
        HashMap<String, Watermark> updatedWatermarks = new HashMap<>();
        // If the previous map has an entry for this table, its high watermark is kept as the first
        // argument. With no prior map or entry, new Date(0), the epoch, is used instead.
        if (watermarkMap != null && watermarkMap.containsKey(tableId)) {
            updatedWatermarks.put(tableId, new Watermark(watermarkMap.get(tableId).getHighWatermark(), startTime));
        } else {
            updatedWatermarks.put(tableId, new Watermark(new Date(0), startTime));
        }
        ct.setWatermark(updatedWatermarks);
        DBObject controlTable = ct.build().toDbObject();
        new store("").insert(CacheConstants.Collections.CONTROL_TABLE, controlTable);
    }

    public static void cleanupControlTable(String tableId) {
        new store("").remove(
                CacheConstants.Collections.CONTROL_TABLE,
                ControlTable.getQueryForCleanup(tableId));
    }

    public static Map<String, Watermark> getWaterMarkMap(String tableId, String jobType) {
        DBObject controlTableQuery = ControlTable.getQueryForLatestControlTable(tableId, jobType);
        List<ControlTable> controlTables = rowMap(controlTableQuery);
        if (controlTables != null && !controlTables.isEmpty()) {
            // Sorts by end date in descending order, so index 0 holds the newest record. For
            // example, with end times of 10:00 and 11:00, the 11:00 record comes first.
            controlTables.sort((ControlTable ct1, ControlTable ct2) -> ct2.getEndDate().compareTo(ct1.getEndDate()));
            ControlTable controlTable = controlTables.get(0);
            controlTables.clear();
            // A null result means no matching record was found. Callers then look up their own
            // table id in the returned map.
            return controlTable != null ? controlTable.getWatermark() : null;
        }
        return null;
    }

    public static void updateContextForTimeRange(Table context, Watermark watermark) {
        // Only the append sync type gets a time range; any other or null sync type leaves the
        // context unchanged. For append, the range runs from the given high watermark up to the
        // current time, so watermark must not be null here.
        if (context.syncType != null && context.syncType.equalsIgnoreCase("append")) {
            context.timestampColumn = getTimestampColumn(context);
            context.toTS = new Timestamp(new Date().getTime());
            context.fromTS = new Timestamp(watermark.getHighWatermark().getTime());
        }
    }

    private static List<ControlTable> rowMap(DBObject query) {
        DBCursor dbCursor = new store("").find(CacheConstants.Collections.CONTROL_TABLE, query);
        List<ControlTable> retList = Lists.newArrayList();
        if (dbCursor != null) {
            // The cursor is closed however the read ends, also when a row fails to map.
            try (dbCursor) {
                // Each document is mapped into a new ControlTable. Throwables.propagate rethrows
                // any failure unchecked, so one bad row ends the read and no partial list is
                // returned.
                dbCursor.forEach(dbObject -> {
                    try {
                        ControlTable ct = new ControlTable();
                        ct.fromDbObject(dbObject);
                        retList.add(ct);
                    } catch (Throwable t) {
                        Throwables.propagate(t);
                    }
                });
            }
        }
        return retList;
    }

    private static String getTimestampColumn(Table table) {
        // Pipeline parents are filtered on the update timestamp column. Any other or null parent
        // type uses the target start timestamp column.
        if (table.parentEntityType != null && table.parentEntityType.equalsIgnoreCase("pipeline")) {
            return CacheConstants.PIPELINE_TIMESTAMP_COLUMN;
        }
        return CacheConstants.SOURCE_TIMESTAMP_COLUMN;
    }
}
