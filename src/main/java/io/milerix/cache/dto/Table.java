/*
 * Looks up one table's document in the store's "tables" collection by ObjectId and copies its
 * cache settings into public fields. The Hive schema and table name come from "configuration", and
 * the sync type, natural keys and index columns come from "cache_properties". The lookup runs in
 * the constructor, so each new Table queries the store. fromTS, toTS and timestampColumn are not
 * set here.
 */
package io.milerix.cache.dto;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.mongodb.store;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.bson.types.ObjectId;

/**
 * Table: table and cache properties used for cache building
 */
public class Table {

    public String parentEntityType;
    public String tableId;
    public String tableName;
    public String dbName;
    public ArrayList<String> naturalKeys;
    public ArrayList<String> indexColumns;
    public Timestamp fromTS = null, toTS = null;
    public String timestampColumn;
    public String syncType;

    /**
     * Initializes Table.
     *
     * @param tableId ObjectId of table
     */
    public Table(ObjectId tableId) {
        this.tableId = tableId.toHexString();
        DBObject tableObj = new BasicDBObject();
        tableObj.put("_id", tableId);
        DBObject tableDocument = store.findOne("tables", tableObj);
        if (tableDocument == null) {
            throw new IWException("No document in tables for table:" + this.tableId);
        }
        // Both sub-documents must exist; if either is missing, the get calls below throw
        // NullPointerException.
        DBObject config = (DBObject) tableDocument.get("configuration");
        DBObject cacheProperties = (DBObject) tableDocument.get("cache_properties");
        this.parentEntityType = (String) tableDocument.get("parent_entity_type");
        this.tableName = (String) config.get("hive_table_name");
        this.dbName = (String) config.get("hive_schema_name");
        this.syncType = (String) cacheProperties.get("sync_type");
        // Unchecked casts: list element types are not checked until the strings are used.
        this.naturalKeys = (ArrayList<String>) cacheProperties.get("natural_key");
        this.indexColumns = (ArrayList<String>) cacheProperties.get("index_columns");
    }
}
