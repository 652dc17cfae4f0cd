/*
 * Reads the classpath file BusType.xml once and puts each BusInfo entry's trimmed useCn text into
 * the shared static map, keyed to its busType text.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.utils;

import com.google.common.collect.Maps;

import java.net.URL;
import java.util.List;
import java.util.Map;

import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class BusTypeUtils {

    private static BusTypeUtils instance;
    public static final String fileName = "BusType.xml";
    // useCn -> busType, filled from the BusInfo entries of fileName
    public static final Map<String, String> busTypeMap = Maps.newHashMapWithExpectedSize(5);

    public static BusTypeUtils getInstance() {
        // The map stays empty until the first call here, so callers must call getInstance before
        // reading busTypeMap.
        if (null == instance) {
            instance = new BusTypeUtils();
        }
        return instance;
    }

    private BusTypeUtils() {
        SAXBuilder builder = new SAXBuilder();
        Document doc = null;
        try {
            URL resource = getClass().getClassLoader().getResource(fileName);
            doc = builder.build(resource);
        } catch (Exception e) {
            // A missing or unparsable file becomes a service exception; instance stays null, so
            // the next call tries again.
            throw EBExceiptionUtil.serviceException(e);
        }
        Element root = doc.getRootElement();
        List cardtypeList = root.getChildren("BusInfo");
        for (int i = 0; i < cardtypeList.size(); i++) {
            Element busInfo = (Element) cardtypeList.get(i);
            String useCn = busInfo.getChildTextTrim("useCn");
            String busType = busInfo.getChildTextTrim("busType");
            // With a duplicate useCn, the later entry's busType wins.
            busTypeMap.put(useCn, busType);
        }
    }

    public static void main(String[] args) {
        // Loads the map before printing it.
        getInstance();
        System.out.println(busTypeMap.toString());
    }

}
