import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;

/**
 * Stand-in for the MongoDB server: an in-memory server on 127.0.0.1, at the port of the
 * mongodb_uri in the settings file given as the argument. It holds its data until it stops.
 */
public class MongoStandIn {

    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (FileInputStream inputStream = new FileInputStream(args[0])) {
            conf.load(inputStream);
        }
        int port = URI.create(conf.getProperty("mongodb_uri")).getPort();
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
