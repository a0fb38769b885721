package milerix.tools.config;

import milerix.tools.ExceptionHandling.IWException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the maker's library, which can't be had here: the settings, read once from
 * conf/iw.properties, or from the file that the system property iw.conf names.
 */
public class IWConf {

    private static IWConf staticConf;

    private final Properties properties = new Properties();

    private IWConf(String path) {
        try (FileInputStream inputStream = new FileInputStream(path)) {
            properties.load(inputStream);
        } catch (IOException e) {
            throw new IWException("Cannot read the settings file " + path, e);
        }
    }

    public static synchronized IWConf getStaticConf() {
        if (staticConf == null) {
            staticConf = new IWConf(System.getProperty("iw.conf", "conf/iw.properties"));
        }
        return staticConf;
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }
}
