/*
 * Holds the low and high Date bounds for one timestamp column and converts them to and from a
 * DBObject keyed lowWatermark and highWatermark; ControlTable stores a map of these keyed by
 * string.
 */
package io.milerix.cache.dto;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;

/**
 * Class that holds the low and high watermark for a given timestamp column.
 */
public class Watermark {

    public static final String LOW_WATERMARK_KEY = "lowWatermark";
    public static final String HIGH_WATERMARK_KEY = "highWatermark";

    public Date lowWatermark;
    public Date highWatermark;

    public Watermark(Date lowWatermark, Date highWatermark) {
        this.lowWatermark = lowWatermark;
        this.highWatermark = highWatermark;
    }

    public static Watermark fromDbObject(DBObject dbObj) {
        // A missing key leaves that bound null; a stored value that is not a Date throws
        // ClassCastException.
        Date lowWatermark = (Date) dbObj.get(LOW_WATERMARK_KEY);
        Date highWatermark = (Date) dbObj.get(HIGH_WATERMARK_KEY);
        return new Watermark(lowWatermark, highWatermark);
    }

    public Date getLowWatermark() {
        return lowWatermark;
    }

    public Date getHighWatermark() {
        return highWatermark;
    }

    /**
     * Uses the same two keys as fromDbObject, so a Watermark round-trips with both bounds
     * unchanged.
     */
    public DBObject toDbObject() {
        DBObject dbObject = new BasicDBObject();
        dbObject.put(LOW_WATERMARK_KEY, lowWatermark);
        dbObject.put(HIGH_WATERMARK_KEY, highWatermark);
        return dbObject;
    }

    @Override
    public String toString() {
        return "Watermark{" +
                "lowWatermark=" + lowWatermark +
                ", highWatermark=" + highWatermark +
                '}';
    }
}
