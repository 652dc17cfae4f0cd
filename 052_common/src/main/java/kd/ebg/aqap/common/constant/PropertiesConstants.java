/*
 * Loads the aqap_i18n.properties classpath resource once into an eagerly created singleton and
 * serves string lookups through getValue.
 */
package kd.ebg.aqap.common.constant;

import com.google.common.io.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import kd.ebg.aqap.common.framework.frame.EBGLogger;

public class PropertiesConstants {
    /**
     * Declared before instance so the logger already exists when the constructor, run during
     * instance's static initialization, needs to log a load failure.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(PropertiesConstants.class);
    private static final PropertiesConstants instance = new PropertiesConstants();

    private volatile Properties props;


    public PropertiesConstants() {
        try {
            if (props == null) {
                // Assigned before loading, so a missing or unreadable file leaves an empty
                // Properties and getValue returns "" instead of throwing.
                props = new Properties();
                URL url = Resources.getResource("aqap_i18n.properties");
                try (InputStream in = url.openStream();) {
                    // Read through a UTF-8 reader; Properties.load on a raw stream would decode
                    // the file as ISO-8859-1.
                    props.load(new InputStreamReader(in, "utf-8"));
                }

            }
        } catch (Exception e) {
            logger.error("load aqap_i18n.properties exception", e);
        }
    }

    public static PropertiesConstants getInstance() {
        return instance;
    }

    public Properties getProps() {
        return props;
    }

    /**
     * A missing key yields the empty string, never null.
     */
    public static String getValue(String key){
        PropertiesConstants instance = PropertiesConstants.getInstance();
        return instance.getProps().getProperty(key,"");
    }
}
