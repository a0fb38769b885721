/*
 * Unit checks of Utils, run in the test's own JVM: the Hive SELECT built from a Table, the time
 * range set for append syncs, and the choice of control row that supplies the watermarks.
 * tables.json is loaded into Mongo once before all tests because a Table built from an id takes
 * its schema and table names from that document, as the sales.customers query shows. The tests
 * change Table fields in place and reuse the same object from step to step.
 */
package io.milerix.cache.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import milerix.tools.mongodb.store;

import io.milerix.cache.dto.Table;
import io.milerix.cache.dto.Watermark;
import io.milerix.cache.dto.builder.ControlTableBuilder;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import sample.LoadSample;

public class UtilsTest {

    /**
     * Ids of the sample's full-sync and append-sync table documents, as the time range test shows.
     */
    private static final ObjectId FULL_TABLE = new ObjectId("65a000000000000000000001");
    private static final ObjectId APPEND_TABLE = new ObjectId("65a000000000000000000002");

    @BeforeClass
    public static void loadTables() throws Exception {
        // Called in-process, unlike in the driver test; only JSON is given, so no Spark session is
        // started.
        LoadSample.main(new String[]{"stubs/sample/tables.json"});
    }

    @Test
    public void generateSQLBoundsAndQuoting() {
        Table context = new Table(FULL_TABLE);
        // With no timestampColumn there is no WHERE clause; schema and table names are
        // backtick-quoted.
        assertEquals("SELECT * FROM `sales`.`customers`", Utils.generateSQL(context));

        context.timestampColumn = "ts";
        context.fromTS = Timestamp.valueOf("2024-01-01 00:00:00");
        // Only a lower bound gives a strict >; adding an upper bound switches to BETWEEN, and only
        // an upper bound gives <. Timestamp.toString adds the .0 fraction.
        assertEquals("SELECT * FROM `sales`.`customers` WHERE `ts` > '2024-01-01 00:00:00.0'", Utils.generateSQL(context));
        context.toTS = Timestamp.valueOf("2025-01-01 00:00:00");
        assertEquals("SELECT * FROM `sales`.`customers` WHERE `ts` BETWEEN '2024-01-01 00:00:00.0' AND '2025-01-01 00:00:00.0'",
                Utils.generateSQL(context));
        context.fromTS = null;
        assertEquals("SELECT * FROM `sales`.`customers` WHERE `ts` < '2025-01-01 00:00:00.0'", Utils.generateSQL(context));

        context.toTS = null;
        context.tableName = "odd`name";
        // A backtick inside a name is doubled so it cannot end the quoted identifier.
        assertEquals("SELECT * FROM `sales`.`odd``name`", Utils.generateSQL(context));
    }

    @Test
    public void onlyAppendSyncsGetATimeRange() {
        Watermark watermark = new Watermark(new Date(0), new Date(1704067200000L));
        Table full = new Table(FULL_TABLE);
        // The full-sync table ignores the watermark and keeps no bounds.
        Utils.updateContextForTimeRange(full, watermark);
        assertNull(full.fromTS);
        assertNull(full.toTS);

        Table append = new Table(APPEND_TABLE);
        Utils.updateContextForTimeRange(append, watermark);
        // The append table starts at the watermark's high value, here 1704067200000, and ends at a
        // later time.
        assertEquals(1704067200000L, append.fromTS.getTime());
        assertTrue(append.toTS.after(append.fromTS));
        assertEquals("ziw_target_start_timestamp", append.timestampColumn);

        // A parentEntityType of Pipeline switches the timestamp column.
        append.parentEntityType = "Pipeline";
        Utils.updateContextForTimeRange(append, watermark);
        assertEquals("ziw_updated_timestamp", append.timestampColumn);
    }

    @Test
    public void newestSuccessfulRowOfTheJobTypeGivesTheWatermarks() {
        // A fresh random id keeps this test's control rows apart from sample data and earlier
        // runs.
        String tableId = new ObjectId().toHexString();
        assertNull(Utils.getWaterMarkMap(tableId, "generate_cache"));

        insertControlRow(tableId, "generate_cache", true, 1000);
        insertControlRow(tableId, "generate_cache", true, 3000);
        insertControlRow(tableId, "generate_cache", true, 2000);
        insertControlRow(tableId, "generate_cache", false, 5000);
        insertControlRow(tableId, "destroy_cache", true, 6000);
        // Of the successful generate_cache rows ending at 1000, 3000 and 2000, the latest end,
        // 3000, wins although 2000 was inserted after it; the failed row at 5000 and the
        // destroy_cache row at 6000 are skipped.
        assertEquals(3000, Utils.getWaterMarkMap(tableId, "generate_cache").get(tableId).getHighWatermark().getTime());
    }

    /** A control row that ended at the given time, with that time as its high watermark. */
    private static void insertControlRow(String tableId, String jobType, boolean success, long time) {
        new store("").insert("control_table", new ControlTableBuilder()
                .setJobId(new ObjectId())
                .setJobType(jobType)
                .setSuccess(success)
                .setTableId(new ObjectId(tableId))
                .setEndDate(new Date(time))
                .setWatermark(Collections.singletonMap(tableId, new Watermark(new Date(0), new Date(time))))
                .build().toDbObject());
    }
}
