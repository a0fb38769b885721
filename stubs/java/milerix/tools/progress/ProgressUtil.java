package milerix.tools.progress;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;

import java.util.Date;

import org.bson.types.ObjectId;

/**
 * Stand-in for the maker's library, which can't be had here: writes a job's status, times,
 * progress, summary and errors onto its own document in the jobs collection.
 */
public class ProgressUtil {

    public static void addToJobSummary(String jobId, String jobType, String message) {
        change(jobId, "$push", "summary", new BasicDBObject("jobType", jobType)
                .append("message", message).append("time", new Date()));
    }

    public static void addError(String jobId, String message, Throwable throwable) {
        change(jobId, "$push", "errors", new BasicDBObject("message", message)
                .append("error", Throwables.getStackTraceAsString(throwable)).append("time", new Date()));
    }

    public static void updateProgress(String jobId, double progress) {
        change(jobId, "$set", "progress", progress);
    }

    public void updateJobStartTime(String jobId) {
        change(jobId, "$set", "startTime", new Date());
    }

    public void updateJobEndTime(String jobId) {
        change(jobId, "$set", "endTime", new Date());
    }

    public void updateStatus(String jobId, String status) {
        change(jobId, "$set", "status", status);
    }

    private static void change(String jobId, String operator, String field, Object value) {
        new store("").update("jobs", new BasicDBObject("_id", new ObjectId(jobId)),
                new BasicDBObject(operator, new BasicDBObject(field, value)));
    }
}
