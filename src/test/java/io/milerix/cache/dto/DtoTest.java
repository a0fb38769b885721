/*
 * Checks two persistence paths of the dto classes. A ControlTable turned into a document with
 * toDbObject, inserted into control_table and read back with fromDbObject must keep its fields and
 * watermark map. Job.loadJob must read a job document's buildStartedAt. Both tests write real
 * documents through store, so a MongoDB server must be reachable.
 */
package io.milerix.cache.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mongodb.store;

import io.milerix.cache.dto.builder.ControlTableBuilder;

import java.util.Collections;
import java.util.Date;

import org.bson.types.ObjectId;
import org.junit.Test;

public class DtoTest {

    @Test
    public void controlTableRoundTripsThroughMongo() {
        ObjectId tableId = new ObjectId();
        // The same builder is built twice; the second build differs only in having a null
        // watermark.
        ControlTableBuilder builder = new ControlTableBuilder()
                .setJobId(new ObjectId())
                .setJobType("generate_cache")
                .setStartDate(new Date(1000))
                .setEndDate(new Date(2000))
                .setSuccess(true)
                .setTableId(tableId);

        // Watermark maps are keyed by the table id's hex string, the same key read back below.
        ControlTable withWatermark = roundTrip(builder.setWatermark(Collections.singletonMap(
                tableId.toHexString(), new Watermark(new Date(0), new Date(1000)))).build());
        assertEquals("generate_cache", withWatermark.getJobType());
        assertEquals(new Date(2000), withWatermark.getEndDate());
        assertTrue(withWatermark.isSuccess());
        assertEquals(tableId, withWatermark.getTableId());
        Watermark watermark = withWatermark.getWatermark().get(tableId.toHexString());
        assertEquals(new Date(0), watermark.getLowWatermark());
        assertEquals(new Date(1000), watermark.getHighWatermark());

        // A control row built without a watermark reads back with an empty map rather than null,
        // or isEmpty would throw.
        assertTrue(roundTrip(builder.setWatermark(null).build()).getWatermark().isEmpty());
    }

    /**
     * Gives the document a fresh _id before inserting so each round trip reads back exactly its
     * own row, and checks that fromDbObject restored that id.
     */
    private static ControlTable roundTrip(ControlTable controlTable) {
        ObjectId id = new ObjectId();
        DBObject document = controlTable.toDbObject();
        document.put("_id", id);
        new store("").insert("control_table", document);
        ControlTable read = new ControlTable();
        read.fromDbObject(store.findOne("control_table", new BasicDBObject("_id", id)));
        assertEquals(id, read.getId());
        return read;
    }

    @Test
    public void loadJobReadsBuildStartedAt() {
        // An id with no job document makes loadJob throw IWException.
        assertThrows(IWException.class, () -> Job.loadJob(new ObjectId().toHexString()));

        // buildStartedAt is stored as a string of milliseconds and comes back as the same long.
        assertEquals(1704067200000L, Job.loadJob(insertJob("1704067200000")).getBuildStartedAt());
        long before = System.currentTimeMillis();
        // Without buildStartedAt the value must fall between clock readings taken before and after
        // the load, so it is taken at load time.
        long loadedAt = Job.loadJob(insertJob(null)).getBuildStartedAt();
        assertTrue(loadedAt >= before && loadedAt <= System.currentTimeMillis());
    }

    private static String insertJob(String buildStartedAt) {
        ObjectId id = new ObjectId();
        BasicDBObject job = new BasicDBObject("_id", id).append("jobType", "generate_cache");
        if (buildStartedAt != null) {
            job.append("buildStartedAt", buildStartedAt);
        }
        new store("").insert("jobs", job);
        return id.toHexString();
    }
}
