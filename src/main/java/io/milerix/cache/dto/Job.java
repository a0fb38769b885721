package io.milerix.cache.dto;

import com.google.common.base.Preconditions;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mongodb.store;

import java.util.ArrayList;
import java.util.Date;

import org.bson.types.ObjectId;

/**
 * Job: Class corresponding to the jobs collection
 */
public class Job {

    private static final String ID_KEY = "_id";
    private static final String JOB_TYPE_KEY = "jobType";
    private static final String ENTITY_TYPE_KEY = "entityType";
    private static final String ENTITY_ID_KEY = "entityId";
    private static final String STATUS_KEY = "status";
    private static final String PARAMS_KEY = "params";
    private static final String BUILD_STARTED_AT_KEY = "buildStartedAt";

    /**
     * MongoDB ID: Generated ObjectId
     */
    private ObjectId id;

    /**
     * Job type: generate_cache | destroy_cache
     */
    private String jobType;

    /**
     * Entity Type: table
     */
    private String entityType;

    /**
     * EntityId: ObjectID in any entity collection. Ex: tables
     */
    private ObjectId entityId;

    /**
     * Job status
     */
    private String status;

    /**
     * Parameters.
     * generate_cache -> tables  : [ID1,ID2, ... IDN]
     * destroy_cache -> tables: [ID1,ID2, ... IDN]
     */
    private DBObject params;

    /**
     * Build start time
     */
    private long buildStartedAt;

    /**
     * Any lookup error, a bad hex id, or a missing document is rethrown wrapped in an IWException.
     */
    public static Job loadJob(String jobId) {
        try {
            Job job = new Job();
            DBObject jobObj = new BasicDBObject();
            jobObj.put(ID_KEY, new ObjectId(jobId));
            DBObject dbJob = store.findOne("jobs", jobObj);
            Preconditions.checkNotNull(dbJob, "cache job not found");
            job.fromDbObject(dbJob);
            return job;
        } catch (Exception ex) {
            throw new IWException(ex);
        }
    }

    /**
     * ObjectId of the Job document
     *
     * @return
     */
    public ObjectId getId() {
        return id;
    }

    /**
     * ObjectId of the Job document as String
     *
     * @return
     */
    public String getStringId() {
        return id.toHexString();
    }

    /**
     * Job type
     *
     * @return
     */
    public String getJobType() {
        return jobType;
    }

    /**
     * Entity type
     *
     * @return
     */
    public String getEntityType() {
        return entityType;
    }

    /**
     * ObjectId of the entity Object. Ex: ObjectId of table
     *
     * @return
     */
    public ObjectId getEntityId() {
        return entityId;
    }

    /**
     * Status of the job
     *
     * @return
     */
    public String getStatus() {
        return status;
    }

    /**
     * Job parameters.
     *
     * @return
     */
    public DBObject getParams() {
        return params;
    }

    /**
     * Timestamp at which the job was taken up by an executor. This field is helpful to determine
     * the start time of a job.
     *
     * @return
     */
    public long getBuildStartedAt() {
        return buildStartedAt;
    }

    /**
     * Returns list of tables
     * Ex: [ID1,ID2,...]
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public ArrayList<DBObject> getTables() {
        return (ArrayList<DBObject>) params.get("tables");
    }

    /**
     * Constructs a {@link Job} object from a {@link DBObject}
     *
     * @param dbObj
     */
    private void fromDbObject(DBObject dbObj) {
        id = (ObjectId) dbObj.get(ID_KEY);
        jobType = (String) dbObj.get(JOB_TYPE_KEY);
        entityType = (String) dbObj.get(ENTITY_TYPE_KEY);
        entityId = (ObjectId) dbObj.get(ENTITY_ID_KEY);
        status = (String) dbObj.get(STATUS_KEY);
        params = (DBObject) dbObj.get(PARAMS_KEY);
        // The time is stored as a numeric string. When it is absent, the time of loading is used
        // instead.
        String buildStartTime = (String) dbObj.get(BUILD_STARTED_AT_KEY);
        buildStartedAt = buildStartTime != null ? Long.parseLong(buildStartTime) : new Date().getTime();
    }
}
