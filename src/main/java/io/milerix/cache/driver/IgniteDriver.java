/*
 * Runs one cache job, named by its id on the command line, that either loads Hive query results
 * into Ignite SQL tables through Spark or drops those tables. main parses the required jobId and
 * hands it to execute. execute starts an Ignite client (plus a Hive-enabled Spark session for
 * generation), dispatches on the job type and ends the job as completed or failed. Tables are
 * handled one at a time in the job's list order, with progress reported as the share done, and the
 * first table that fails stops the job. Generation and teardown both issue SQL through the cache
 * config "ignite_global_cache" in schema PUBLIC, and name each Ignite table dbName_tableName.
 */
package io.milerix.cache.driver;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.progress.ProgressUtil;

import io.milerix.cache.dto.Job;
import io.milerix.cache.dto.Table;
import io.milerix.cache.dto.Watermark;
import io.milerix.cache.utils.CacheConstants;
import io.milerix.cache.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.spark.IgniteDataFrameSettings;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.bson.types.ObjectId;

public class IgniteDriver {

    private static Logger logger = Logger.getLogger(IgniteDriver.class);

    /**
     * Hex id of the job; it is the Spark app name and the key for every progress, summary and
     * Governor call.
     */
    private String jobId;

    static {
        // Enables client mode for all Ignite instances started in the current JVM
        Ignition.setClientMode(true);
    }

    private IgniteDriver(String jobId) {
        this.jobId = jobId;
    }

    public static void main(String[] args) {

        //Create a Parser
        Options options = new Options();
        // Required and takes a value; if it is absent, parse throws ParseException, help is
        // printed and the JVM exits with 1.
        Option jobId = new Option("jobId", "jobId", true, "job ID");
        jobId.setRequired(true);
        options.addOption(jobId);

        CommandLineParser parser = new BasicParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd;

        try {
            cmd = parser.parse(options, args);
            IgniteDriver driver = new IgniteDriver(cmd.getOptionValue("jobId"));
            // execute handles its own failures and exits the JVM with 1; on success main simply
            // returns.
            driver.execute();
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
            formatter.printHelp("Ignite Cache Driver", options);
            System.exit(1);
        }
    }

    private void execute() {
        try {
            // Throws IWException when no job document matches, which lands in the catch below and
            // marks the job failed.
            Job job = Job.loadJob(jobId);
            ProgressUtil.addToJobSummary(jobId, job.getJobType(), "Starting Cache Driver");
            Utils.startProgress(jobId);

            switch (job.getJobType()) {
                case CacheConstants.JobType.GENERATE_CACHE: {
                    SparkConf sparkConf = Utils.getSparkConf();
                    // Resources close in reverse order, Spark first and then Ignite, even when
                    // generateCache throws.
                    try (Ignite ignite = Ignition.start(CacheConstants.IGNITE_CONF_PATH);
                         SparkSession spark = SparkSession.builder()
                                 .appName(jobId)
                                 .config(sparkConf)
                                 .enableHiveSupport()
                                 .getOrCreate()) {
                        generateCache(job, ignite, spark);
                    }
                    break;
                }

                case CacheConstants.JobType.DESTROY_CACHE:
                    // Dropping tables needs only Ignite, so no Spark session is built.
                    try (Ignite ignite = Ignition.start(CacheConstants.IGNITE_CONF_PATH)) {
                        destroyCache(job, ignite);
                    }
                    break;

                default:
                    throw new IWException("Invalid jobType");
            }

            // Reached only when every table succeeded. A failure in any table is thrown to the
            // failed path below.
            Utils.endJob(CacheConstants.JobStatus.COMPLETED, jobId);

        } catch (Exception e) {
            // Catches any Exception from loading, dispatch or table work: the error is logged and
            // recorded, the job is ended as FAILED and the JVM exits with 1.
            logger.error(e.getMessage(), e);
            ProgressUtil.addError(jobId, "Job failed to execute", e);
            Utils.endJob(CacheConstants.JobStatus.FAILED, jobId);
            System.exit(1);
        }
    }

    /**
     * For each table this reads its watermarks, builds and writes it, advances progress, then
     * records the control entry. On failure the partly written table is dropped and the job
     * aborts, so earlier tables stay cached and later ones are not tried.
     */
    private void generateCache(Job job, Ignite ignite, SparkSession spark) {
        ArrayList<DBObject> tables = job.getTables();
        // This is a double so that tableIndex / tableCount divides as floating point. With 4
        // tables the progress goes 25, 50, 75 and 100.
        double tableCount = tables.size();
        // Starts at 1 so the first finished table reports 1/tableCount, not zero.
        int tableIndex = 1;
        for (DBObject table : tables) {
            // Outside the try, so an entry without an ObjectId _id fails the job directly, without
            // the drop below.
            ObjectId tableId = (ObjectId) table.get("_id");
            try {
                Map<String, Watermark> watermarkMap = Utils.getWaterMarkMap(tableId.toHexString(), CacheConstants.JobType.GENERATE_CACHE);
                ProgressUtil.addToJobSummary(jobId, CacheConstants.JobType.GENERATE_CACHE,
                        String.format("Generating cache for table %s", tableId.toString()));
                generateCacheForTable(tableId, ignite, spark, watermarkMap);
                // Progress advances before the control entry is written; if that write fails, the
                // catch still drops this table.
                ProgressUtil.updateProgress(jobId, tableIndex / tableCount * 100);
                tableIndex++;
                Utils.createControlTable(true, job, watermarkMap, tableId.toHexString());
            } catch (Exception ex) {
                logger.error("Failed to generate cache for table:" + tableId.toHexString(), ex);
                logger.warn("cache for table:" + tableId.toHexString() + " is inconsistent. Cache should be reloaded.");
                logger.info("dropping inconsistent cache");
                destroyCacheForTable(tableId, ignite);
                //Fail the job in case of a failed table.
                throw new IWException("Job failed at table:" + tableId.toHexString(), ex);
            }
        }
    }

    /**
     * Unlike generate, nothing here is caught per table. Any error reaches the failed path in
     * execute.
     */
    private void destroyCache(Job job, Ignite ignite) {
        ArrayList<DBObject> tables = job.getTables();
        double tableCount = tables.size();
        int tableIndex = 1;
        for (DBObject table : tables) {
            ObjectId tableId = (ObjectId) table.get("_id");
            ProgressUtil.addToJobSummary(jobId, CacheConstants.JobType.DESTROY_CACHE,
                    String.format("Destroying cache for table %s", tableId.toString()));
            destroyCacheForTable(tableId, ignite);
            ProgressUtil.updateProgress(jobId, tableIndex / tableCount * 100);
            tableIndex++;
            Utils.cleanupControlTable(tableId.toHexString());
        }
    }

    private void generateCacheForTable(ObjectId tableId, Ignite ignite, SparkSession spark,
                                       Map<String, Watermark> watermarkMap) {

        // Reads the table's metadata from the store and throws if no document exists.
        Table context = new Table(tableId);
        // Without a watermark map the time range is not updated, and the context keeps the null
        // fromTS and toTS it was built with.
        if (watermarkMap != null) {
            Utils.updateContextForTimeRange(context, watermarkMap.get(tableId.toHexString()));
        }

        try {
            String sql = Utils.generateSQL(context);
            // Write SQL to Ignite
            writeSQLToIgnite(ignite, spark, sql, context);
            ProgressUtil.addToJobSummary(jobId, CacheConstants.JobType.GENERATE_CACHE,
                    String.format("Successfully generated cache for table %s", context.tableId));
            Governor.tableGenerateCacheCompleted(jobId, context.tableId, CacheConstants.JobType.GENERATE_CACHE);
        } catch (Exception e) {
            logger.error("Job failed to execute", e);
            // Governor is told of the failure before the exception is rethrown wrapped, so
            // generateCache still runs its cleanup.
            Governor.tableGenerateCacheFailed(jobId, context.tableId, CacheConstants.JobType.GENERATE_CACHE);
            throw new IWException(e);
        }
    }

    private void destroyCacheForTable(ObjectId tableId, Ignite ignite) {
        Table context = new Table(tableId);
        // Same cache name and schema as in writeSQLToIgnite; here the cache is the handle the DROP
        // statement runs through.
        CacheConfiguration<?, ?> ccfg = new CacheConfiguration("ignite_global_cache").setSqlSchema("PUBLIC");

        try (IgniteCache<?, ?> cache = ignite.getOrCreateCache(ccfg)) {
            // IF EXISTS makes dropping a table that was never created, or was already dropped, a
            // no-op; the name matches the one writeSQLToIgnite builds.
            cache.query(new SqlFieldsQuery(String.format("DROP TABLE IF EXISTS %s_%s", context.dbName, context.tableName)));
            ProgressUtil.addToJobSummary(jobId, CacheConstants.JobType.DESTROY_CACHE,
                    String.format("Successfully destroyed cache for table %s", context.tableId));
            Governor.tableDestroyCacheCompleted(jobId, context.tableId, CacheConstants.JobType.DESTROY_CACHE);
        } catch (Exception e) {
            logger.error("Job failed to execute", e);
            Governor.tableDestroyCacheFailed(jobId, context.tableId, CacheConstants.JobType.DESTROY_CACHE);
            throw new IWException(e);
        }
    }

    private void writeSQLToIgnite(Ignite ignite, SparkSession spark, String sql, Table context) {
        try {
            String igniteTableName = String.format("%s_%s", context.dbName, context.tableName);
            // This cache is used only for the index statement at the end; the rows themselves go
            // through the Spark writer.
            CacheConfiguration<?, ?> ccfg = new CacheConfiguration("ignite_global_cache").setSqlSchema("PUBLIC");
            //Start a cache
            IgniteCache<?, ?> cache = ignite.getOrCreateCache(ccfg);
            // Runs the generated SQL in Spark; Hive support was enabled on the session in execute.
            Dataset<Row> sqlDF = spark.sqlContext().sql(sql);
            logger.info("Writing Data Frame to Ignite:");
            DataFrameWriter<Row> igniteWriter = sqlDF.write()
                    .format(IgniteDataFrameSettings.FORMAT_IGNITE())
                    .option(IgniteDataFrameSettings.OPTION_CONFIG_FILE(), CacheConstants.IGNITE_CONF_PATH)
                    .option(IgniteDataFrameSettings.OPTION_TABLE(), igniteTableName)
                    .option(IgniteDataFrameSettings.OPTION_CREATE_TABLE_PARAMETERS(), "TEMPLATE=PARTITIONED,BACKUPS=0");

            // A sync_type of "append" in any letter case adds rows; any other value, including
            // null, uses Overwrite and replaces the table.
            if (context.syncType != null && context.syncType.equalsIgnoreCase("append")) {
                igniteWriter.mode(SaveMode.Append);
            } else {
                igniteWriter.mode(SaveMode.Overwrite);
            }

            // Builds the primary-key list from the natural keys, e.g. [id, region] gives
            // "id,region," and then "id,region" once the last comma is deleted.
            StringBuilder naturalKeyBuilder = new StringBuilder();
            for (String naturalKey : context.naturalKeys) {
                naturalKeyBuilder.append(String.format("%s,", naturalKey));
            }

            // natural_key needs at least one entry: with none, lastIndexOf returns -1 and
            // deleteCharAt throws, failing the table.
            naturalKeyBuilder.deleteCharAt(naturalKeyBuilder.lastIndexOf(","));
            igniteWriter.option(IgniteDataFrameSettings.OPTION_CREATE_TABLE_PRIMARY_KEY_FIELDS(), naturalKeyBuilder.toString());
            // The table is written before any index is built; if the index statement then fails,
            // generateCache drops the written table.
            igniteWriter.save();

            if (context.indexColumns.size() > 0) {
                StringBuilder bldr = new StringBuilder();
                // One composite index over all index columns in list order, e.g. sales_orders with
                // [a, b] yields "CREATE INDEX IF NOT EXISTS indx_sales_orders on sales_orders (a,
                // b )" once the last comma is removed; IF NOT EXISTS keeps reruns from failing on
                // an existing index.
                bldr.append(String.format("CREATE INDEX IF NOT EXISTS indx_%s on %s (", igniteTableName, igniteTableName));
                for (String column : context.indexColumns) {
                    bldr.append(String.format("%s, ", column));
                }

                bldr.deleteCharAt(bldr.lastIndexOf(","));
                bldr.append(")");
                cache.query(new SqlFieldsQuery(bldr.toString()));
                ProgressUtil.addToJobSummary(jobId, CacheConstants.JobType.GENERATE_CACHE, String.format("Created indexes on columns: %s", context.indexColumns.toString()));
            }
        } catch (Exception e) {
            logger.error("Job failed to execute", e);
            throw new IWException(e);
        }
    }
}
