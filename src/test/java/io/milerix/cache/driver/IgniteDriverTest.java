/*
 * End-to-end checks of the cache driver: each test launches the driver with a job id, then
 * inspects the result in three places. Those are the Ignite tables and system views through thin
 * JDBC, the job's document in the jobs collection, and the table's rows in control_table. Mongo
 * collections and Ignite tables outlive each child process, so resetSample reloads the sample and
 * clears control rows and cache tables before every test. The static output field carries the
 * merged console text of the latest child process to the assertions that follow it.
 */
package io.milerix.cache.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import io.milerix.cache.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import sample.LoadSample;

/**
 * Runs each job through IgniteDriver.main on the sample of stubs/sample, against the hosts that
 * the README starts. The driver calls System.exit, and Derby lets one JVM at a time open the
 * metastore, so the driver and the sample loader each run in a JVM of their own.
 */
public class IgniteDriverTest {

    /**
     * Relative paths here and in run resolve against the working directory, so the tests must run
     * from the directory that holds stubs/sample, conf/jvm.options and target.
     */
    private static final String SAMPLE = "stubs/sample/";
    private static final String FULL_JOB = "65a0000000000000000000a1";
    private static final String APPEND_JOB = "65a0000000000000000000a2";
    private static final String DESTROY_JOB = "65a0000000000000000000a3";
    /**
     * Table document ids: control rows are looked up by them as ObjectIds, and their hex strings
     * key each row's watermark map.
     */
    private static final String CUSTOMERS = "65a000000000000000000001";
    private static final String ORDERS = "65a000000000000000000002";

    /**
     * Overwritten by every run call, so it must be read right after the run it belongs to; it
     * holds stdout and stderr together.
     */
    private static String output;

    @Before
    public void resetSample() throws Exception {
        // Reloading jobs.json puts each job document back by its _id, so status and progress
        // written by an earlier test's run do not carry over.
        loadSample(SAMPLE + "hive.sql", SAMPLE + "tables.json", SAMPLE + "jobs.json");
        // Without clearing control rows, the append test would start from an earlier test's
        // watermark and the control row counts asserted below would be off.
        Utils.cleanupControlTable(CUSTOMERS);
        Utils.cleanupControlTable(ORDERS);
        // IF EXISTS keeps the reset from failing when no earlier run created the table.
        sql("DROP TABLE IF EXISTS SALES_CUSTOMERS");
        sql("DROP TABLE IF EXISTS SALES_ORDERS");
    }

    @Test
    public void fullSyncCachesTheHiveRows() throws Exception {
        // The exit code is the only status the child process hands back; 0 means the job finished.
        assertEquals(0, runDriver("-jobId", FULL_JOB));

        // ORDER BY fixes the row order so the list comparison is stable; each row string is ID and
        // NAME joined by a space.
        assertEquals(Arrays.asList("1 Ada", "2 Grace", "3 Alan"), sql("SELECT ID, NAME FROM SALES_CUSTOMERS ORDER BY ID"));
        // The PK flag prints as true through String.valueOf in sql, confirming ID became the
        // primary key.
        assertEquals(Arrays.asList("true"), sql("SELECT PK FROM SYS.TABLE_COLUMNS WHERE TABLE_NAME = 'SALES_CUSTOMERS' AND COLUMN_NAME = 'ID'"));
        // The expected column text includes _KEY after CITY, with the quoting the index view
        // reports.
        assertEquals(Arrays.asList("\"CITY\" ASC, \"_KEY\" ASC"), sql("SELECT COLUMNS FROM SYS.INDEXES WHERE INDEX_NAME = 'INDX_SALES_CUSTOMERS'"));
        DBObject job = job(FULL_JOB);
        assertEquals("completed", job.get("status"));
        // assertEquals compares objects here, so progress must be stored as the Double 100.0; an
        // Integer 100 would not be equal.
        assertEquals(100.0, job.get("progress"));
        List<DBObject> control = controlRows(CUSTOMERS);
        assertEquals(1, control.size());
        // A full run leaves one control row, whose high watermark for CUSTOMERS must equal this
        // fixed millisecond value.
        assertEquals(1704067200000L, watermark(control.get(0), CUSTOMERS, "highWatermark"));
    }

    @Test
    public void appendSyncAddsOnlyRowsPastTheWatermark() throws Exception {
        assertEquals(0, runDriver("-jobId", APPEND_JOB));
        // Rows added to Hive between the two runs are the only new ones the second run may pick
        // up.
        loadSample(SAMPLE + "hive-newer.sql");
        assertEquals(0, runDriver("-jobId", APPEND_JOB));

        // A row copied again by the second run would show up as a repeated ORDER_ID and break this
        // list.
        assertEquals(Arrays.asList("101", "102", "103", "104", "105"), sql("SELECT ORDER_ID FROM SALES_ORDERS ORDER BY ORDER_ID"));
        List<DBObject> control = controlRows(ORDERS);
        assertEquals(2, control.size());
        // control is oldest first, so this checks that the second run's range starts exactly where
        // the first run's ended.
        assertEquals(watermark(control.get(0), ORDERS, "highWatermark"), watermark(control.get(1), ORDERS, "lowWatermark"));
    }

    @Test
    public void destroyCacheDropsTablesAndControlRows() throws Exception {
        assertEquals(0, runDriver("-jobId", FULL_JOB));
        // The destroy job works on what the full job just built.
        assertEquals(0, runDriver("-jobId", DESTROY_JOB));

        // Arrays.asList() equals any empty List, so this passes only when no SALES_ table is left.
        assertEquals(Arrays.asList(), sql("SELECT TABLE_NAME FROM SYS.TABLES WHERE TABLE_NAME LIKE 'SALES_%'"));
        assertTrue(controlRows(CUSTOMERS).isEmpty());
        assertEquals("completed", job(DESTROY_JOB).get("status"));
    }

    @Test
    public void withoutJobIdPrintsUsage() throws Exception {
        // With no arguments the driver exits with 1 and prints its usage text into the captured
        // output.
        assertEquals(1, runDriver());
        assertTrue(output.contains("usage: Ignite Cache Driver"));
    }

    @Test
    public void failingJobsEndFailed() throws Exception {
        // A job whose jobType the driver does not handle must exit 1 and still be marked failed in
        // its document.
        ObjectId unknownType = insert("jobs", new BasicDBObject("jobType", "rebuild_cache"));
        assertEquals(1, runDriver("-jobId", unknownType.toHexString()));
        assertFailed(job(unknownType.toHexString()));

        // The second table is written to Ignite, then its index fails: the half-written table goes.
        ObjectId badIndexTable = insert("tables", new BasicDBObject("parent_entity_type", "source")
                .append("configuration", new BasicDBObject("hive_schema_name", "sales").append("hive_table_name", "orders"))
                .append("cache_properties", new BasicDBObject("sync_type", "full")
                        .append("natural_key", Arrays.asList("order_id")).append("index_columns", Arrays.asList("no_such_column"))));
        // CUSTOMERS comes first in the list, so its table is finished before the bad table's index
        // fails; the assertions below check that this earlier table survives.
        ObjectId secondTableFails = insert("jobs", new BasicDBObject("jobType", "generate_cache")
                .append("params", new BasicDBObject("tables", Arrays.asList(
                        new BasicDBObject("_id", new ObjectId(CUSTOMERS)), new BasicDBObject("_id", badIndexTable)))));
        assertEquals(1, runDriver("-jobId", secondTableFails.toHexString()));
        assertFailed(job(secondTableFails.toHexString()));
        // The first table keeps its three rows and its single control row although the job as a
        // whole failed.
        assertEquals(3, sql("SELECT ID FROM SALES_CUSTOMERS").size());
        assertEquals(1, controlRows(CUSTOMERS).size());
        assertEquals(Arrays.asList(), sql("SELECT TABLE_NAME FROM SYS.TABLES WHERE TABLE_NAME = 'SALES_ORDERS'"));
    }

    /**
     * A failed job needs its status, an end time and at least one error entry; a missing errors
     * field ends here in a NullPointerException rather than an assertion failure.
     */
    private static void assertFailed(DBObject job) {
        assertEquals("failed", job.get("status"));
        assertNotNull(job.get("endTime"));
        assertFalse(((List<?>) job.get("errors")).isEmpty());
    }

    /** Runs a class of the build in a JVM of its own, as the README does; returns its exit code. */
    private static int run(String mainClass, String... args) throws Exception {
        // Uses the same Java runtime as the test, JVM options from the @conf/jvm.options argument
        // file, and the compiled classes plus the classpath text in target/classpath.txt; trim
        // drops surrounding whitespace such as a trailing newline.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "@conf/jvm.options", "-cp", "target/classes:" + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim(),
                mainClass));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout leaves one stream to drain; reading it to the end before
        // waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes());
        // Echoes the child's output into the test log.
        System.out.print(output);
        return process.waitFor();
    }

    private static int runDriver(String... args) throws Exception {
        return run(IgniteDriver.class.getName(), args);
    }

    /**
     * A loader exit code other than 0 fails the test before the driver runs on partial data.
     */
    private static void loadSample(String... files) throws Exception {
        assertEquals(0, run(LoadSample.class.getName(), files));
    }

    /**
     * The fresh _id is appended to the caller's document itself and returned so the caller can
     * refer to it, for example as a job id.
     */
    private static ObjectId insert(String collection, BasicDBObject document) {
        ObjectId id = new ObjectId();
        new store("").insert(collection, document.append("_id", id));
        return id;
    }

    private static DBObject job(String jobId) {
        return store.findOne("jobs", new BasicDBObject("_id", new ObjectId(jobId)));
    }

    /** The table's control rows, oldest first. */
    private static List<DBObject> controlRows(String tableId) {
        // Sorting by endDate ascending puts the first run at index 0, which the append test relies
        // on.
        return new store("").find("control_table", new BasicDBObject("tableId", new ObjectId(tableId)))
                .sort(new BasicDBObject("endDate", 1)).toArray();
    }

    private static long watermark(DBObject controlRow, String tableId, String which) {
        // A control row stores watermark as a map from table hex id to lowWatermark and
        // highWatermark dates; watermark(row, CUSTOMERS, "highWatermark") reads the CUSTOMERS
        // entry's highWatermark and returns it as epoch milliseconds.
        DBObject watermark = (DBObject) ((DBObject) controlRow.get("watermark")).get(tableId);
        return ((java.util.Date) watermark.get(which)).getTime();
    }

    /** Runs a statement on the Ignite node through its thin JDBC driver; each row as its values joined by spaces. */
    private static List<String> sql(String statement) throws Exception {
        List<String> rows = new ArrayList<>();
        // Opens a new connection per call to the node on localhost at the thin driver's default
        // port; try-with-resources closes statement and connection, and with them the result set.
        try (Connection connection = DriverManager.getConnection("jdbc:ignite:thin://127.0.0.1");
             Statement query = connection.createStatement()) {
            // execute returns false for statements without a result set, such as DROP TABLE, so
            // those give an empty list.
            if (query.execute(statement)) {
                ResultSet result = query.getResultSet();
                while (result.next()) {
                    List<String> values = new ArrayList<>();
                    // JDBC numbers columns from 1.
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        // String.valueOf turns null into "null" and a Boolean into "true", the
                        // forms the assertions compare against.
                        values.add(String.valueOf(result.getObject(i)));
                    }
                    rows.add(String.join(" ", values));
                }
            }
        }
        return rows;
    }
}
