package io.milerix.cache.dto;

import com.google.common.collect.Maps;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

/**
 * Describes one entry in the control table. An entry records one table's run of a job, together
 * with the watermarks that run used.
 */
public class ControlTable {

    private static final String ID_KEY = "_id";
    private static final String JOB_ID_KEY = "jobId";
    private static final String JOB_TYPE_KEY = "jobType";
    private static final String START_DATE_KEY = "startDate";
    private static final String END_DATE_KEY = "endDate";
    private static final String SUCCESS_KEY = "success";
    private static final String FAILURE_REASON_KEY = "failureReason";
    private static final String TABLE_ID_KEY = "tableId";
    private static final String WATERMARK_KEY = "watermark";

    /**
     * MongoDB document ID: Generated ObjectId
     */
    private ObjectId id;
    /**
     * ObjectId of job
     */
    private ObjectId jobId;
    /**
     * Job type: generate_cache | destroy_cache
     */
    private String jobType;
    /**
     * Date at which the job began run
     */
    private Date startDate;
    /**
     * Date at which the job ended
     */
    private Date endDate;
    /**
     * Watermark
     */
    private Map<String, Watermark> watermark;
    /**
     * Boolean value specifying if the job was successful or not.
     */
    private boolean success;
    /**
     * Failure reason. This is populated only if status is failed.
     */
    private String failureReason;
    /**
     * ID of the table
     */
    private ObjectId tableId;

    /**
     * Empty constructor. This is needed to construct ControlTable object from DBObject
     */
    public ControlTable() {
    }

    /**
     * Constructor for ControlTable object.
     *
     * @param id            Generated ObjectId of the document.
     * @param jobId         ObjectID of the parent job entry. It points to objectId of add job entry from "jobs" collection.
     * @param jobType       Job type: generate_cache | destroy_cache
     * @param startDate     Date at time the job began.
     * @param endDate       Date at time the job ended.
     * @param success       Boolean value specifying if the job was successful or not.
     * @param failureReason Failure reason. This is populated only if status is failed.
     * @param tableId       ObjectId of table
     * @param watermark     Map of low and high watermarks for each of the columns.
     */
    public ControlTable(ObjectId id, ObjectId jobId, String jobType,
                        Date startDate, Date endDate,
                        boolean success, String failureReason,
                        ObjectId tableId, Map<String, Watermark> watermark
    ) {
        this.id = id;
        this.jobId = jobId;
        this.jobType = jobType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.success = success;
        this.failureReason = failureReason;
        this.tableId = tableId;
        this.watermark = watermark;
    }

    /**
     * Query for successful control table entries of the given tableId and job type
     *
     * @param tableId     tableId for which control table needs to be fetched
     * @param jobType     job type for which control table needs to be fetched
     * @return
     */
    public static DBObject getQueryForLatestControlTable(String tableId, String jobType) {
        BasicDBObject query = new BasicDBObject();
        query.put(TABLE_ID_KEY, new ObjectId(tableId));
        query.put(SUCCESS_KEY, true);
        query.put(JOB_TYPE_KEY, jobType);
        return query;
    }

    /**
     * Cleanup entries from ControlTable upon cache destroy.
     *
     * @param tableId
     * @return
     */
    public static DBObject getQueryForCleanup(String tableId) {
        BasicDBObject query = new BasicDBObject();
        query.put(ControlTable.TABLE_ID_KEY, new ObjectId(tableId));
        return query;
    }

    /**
     * Generated ObjectId of the document.
     *
     * @return
     */
    public ObjectId getId() {
        return id;
    }

    /**
     * ObjectID of the parent job entry. It points to objectId of add job entry from "jobs" collection.
     *
     * @return
     */
    public ObjectId getJobId() {
        return jobId;
    }

    /**
     * Job type: generate_cache | destroy_cache
     *
     * @return
     */
    public String getJobType() {
        return jobType;
    }

    /**
     * Date at time the job began.
     *
     * @return
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Date at time the job ended.
     *
     * @return
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Boolean value specifying if the job was successful or not.
     *
     * @return
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Failure reason. This is populated only if status is failed.
     *
     * @return
     */
    public String getFailureReason() {
        return failureReason;
    }

    /**
     * ObjectId of table
     *
     * @return
     */
    public ObjectId getTableId() {
        return tableId;
    }

    /**
     * Map of low and high watermarks for each of the columns.
     *
     * @return
     */
    public Map<String, Watermark> getWatermark() {
        return watermark;
    }

    /**
     * Sets watermark for ControlTable object
     *
     * @param watermark
     */
    public void setWatermark(Map<String, Watermark> watermark) {
        this.watermark = watermark;
    }

    /**
     * Populates ControlTable object from DBObject
     *
     * @param dbObj
     */
    @SuppressWarnings("unchecked")
    public void fromDbObject(DBObject dbObj) {
        id = (ObjectId) dbObj.get(ID_KEY);
        jobId = (ObjectId) dbObj.get(JOB_ID_KEY);
        jobType = (String) dbObj.get(JOB_TYPE_KEY);
        startDate = (Date) dbObj.get(START_DATE_KEY);
        endDate = (Date) dbObj.get(END_DATE_KEY);
        // Going through toString accepts a stored boolean or the string "true" or "false". A
        // missing success field throws a NullPointerException here.
        success = Boolean.parseBoolean(dbObj.get(SUCCESS_KEY).toString());
        failureReason = (String) dbObj.get(FAILURE_REASON_KEY);
        tableId = (ObjectId) dbObj.get(TABLE_ID_KEY);
        // The watermark field must be present in the document. toDbObject always writes it, and an
        // empty map is written when there are no watermarks.
        watermark = ((Map<String,DBObject>) dbObj.get(WATERMARK_KEY)).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,i -> Watermark.fromDbObject(i.getValue())));
    }

    /**
     * Converts ControlTable object to DBObject
     *
     * @return
     */
    public DBObject toDbObject() {
        DBObject ct = BasicDBObjectBuilder.start()
                .add(JOB_ID_KEY, jobId)
                .add(JOB_TYPE_KEY, jobType)
                .add(START_DATE_KEY, startDate)
                .add(END_DATE_KEY, endDate)
                .add(WATERMARK_KEY, watermark)
                .add(SUCCESS_KEY, success)
                .add(FAILURE_REASON_KEY, failureReason)
                .add(TABLE_ID_KEY, tableId)
                .get();

        // With no id, the field is left out of the document so that the database can assign one.
        if (id != null) {
            ct.put(ID_KEY, id);
        }
        if (watermark != null) {
            ct.put(WATERMARK_KEY, watermark.entrySet()
                .stream()
                .collect(Collectors.toMap(i -> i.getKey(),i -> i.getValue().toDbObject())) );
        } else {
            ct.put(WATERMARK_KEY, Maps.newHashMap());
        }
        return ct;
    }

    /**
     * Uses only id. There is no matching equals override.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "ControlTable{" +
                "id='" + id + '\'' +
                ", jobId='" + jobId + '\'' +
                ", jobType='" + jobType + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", watermark=" + watermark +
                ", success=" + success +
                ", failureReason='" + failureReason + '\'' +
                ", tableId='" + tableId + '\'' +
                '}';
    }
}
