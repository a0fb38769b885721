package milerix.tools.mongodb;

import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import milerix.tools.config.IWConf;

/**
 * Stand-in for the maker's library, which can't be had here: access to one MongoDB database
 * through a single MongoClient on the configured mongodb_uri. An empty name means the configured
 * mongodb_database.
 */
public class store {

    private static MongoClient client;

    private final DB db;

    public store(String name) {
        db = database(name);
    }

    private static synchronized DB database(String name) {
        IWConf conf = IWConf.getStaticConf();
        if (client == null) {
            client = new MongoClient(new MongoClientURI(conf.getString("mongodb_uri")));
        }
        return client.getDB(name.isEmpty() ? conf.getString("mongodb_database") : name);
    }

    public static DBObject findOne(String collection, DBObject query) {
        return new store("").db.getCollection(collection).findOne(query);
    }

    public void insert(String collection, DBObject document) {
        db.getCollection(collection).insert(document);
    }

    public void update(String collection, DBObject query, DBObject change) {
        db.getCollection(collection).update(query, change);
    }

    public void remove(String collection, DBObject query) {
        db.getCollection(collection).remove(query);
    }

    public DBCursor find(String collection, DBObject query) {
        return db.getCollection(collection).find(query);
    }
}
