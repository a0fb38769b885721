/*
 * Collects the fields of a control-table record through chained setters and passes them to the
 * ControlTable constructor in a single call. Each setter only stores its argument and returns the
 * same builder, so setters can be called in any order. A later call for the same field replaces
 * the earlier value, and a field never set reaches build as null, or as false for success.
 */
package io.milerix.cache.dto.builder;

import io.milerix.cache.dto.ControlTable;
import io.milerix.cache.dto.Watermark;

import java.util.Date;
import java.util.Map;

import org.bson.types.ObjectId;

public class ControlTableBuilder {

    private ObjectId id;
    private ObjectId jobId;
    private String jobType;
    private Date startDate;
    private Date endDate;
    private boolean success;
    private String failureReason;
    private ObjectId tableId;
    /**
     * The builder keeps this reference without copying it, so changes made to the map after
     * setWatermark are still visible at build time.
     */
    private Map<String, Watermark> watermark;

    public ControlTableBuilder setId(ObjectId id) {
        this.id = id;
        return this;
    }

    public ControlTableBuilder setJobId(ObjectId jobId) {
        this.jobId = jobId;
        return this;
    }

    public ControlTableBuilder setJobType(String jobType) {
        this.jobType = jobType;
        return this;
    }

    public ControlTableBuilder setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public ControlTableBuilder setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public ControlTableBuilder setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public ControlTableBuilder setFailureReason(String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public ControlTableBuilder setTableId(ObjectId tableId) {
        this.tableId = tableId;
        return this;
    }

    public ControlTableBuilder setWatermark(Map<String, Watermark> watermark) {
        this.watermark = watermark;
        return this;
    }

    /**
     * The arguments are passed by position. id, jobId and tableId are all ObjectIds, and jobType
     * and failureReason are both Strings, so swapping two of them would still compile.
     */
    public ControlTable build() {
        return new ControlTable(id,
                jobId,
                jobType,
                startDate,
                endDate,
                success,
                failureReason,
                tableId,
                watermark);
    }
}
