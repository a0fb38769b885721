package sample;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.cache.utils.Utils;

import milerix.tools.mongodb.store;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.spark.sql.SparkSession;

/**
 * Stand-in for the platform that fills Hive and MongoDB before a cache job runs. A .sql file is
 * run, statement by statement, through a Hive-enabled SparkSession built from the driver's Spark
 * properties. Each line of a .json file is one document for the collection named by the file
 * (tables.json goes to tables), replacing any document with the same _id.
 */
public class LoadSample {

    public static void main(String[] args) throws Exception {
        for (String file : args) {
            Path path = Paths.get(file);
            String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            if (file.endsWith(".sql")) {
                try (SparkSession spark = SparkSession.builder()
                        .config(Utils.getSparkConf())
                        .enableHiveSupport()
                        .getOrCreate()) {
                    for (String statement : text.split(";")) {
                        if (!statement.isBlank()) {
                            spark.sql(statement);
                        }
                    }
                }
            } else {
                String collection = path.getFileName().toString().replace(".json", "");
                store mongo = new store("");
                for (String line : text.split("\n")) {
                    if (!line.isBlank()) {
                        DBObject document = BasicDBObject.parse(line);
                        mongo.remove(collection, new BasicDBObject("_id", document.get("_id")));
                        mongo.insert(collection, document);
                    }
                }
            }
        }
    }
}
