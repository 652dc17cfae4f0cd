package kd.ebg.aqap.common.framework.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Rows of a named sheet come back keyed by the given column names, title row and empty cells handled.
 */
public class XlsUtlisTest {

    @Test
    public void readsNamedSheetWithoutTitleRow() {
        // Columns map by position to the names given. true skips the title row. Numbers come back
        // as text ("3.25", "-7") and an empty cell as "".
        List<Map<String, String>> rows = XlsUtlis.analysisXlsFile("xls/small.xls", new String[] {"an", "bn", "cn"}, "areas", true);
        assertEquals(2, rows.size());
        assertEquals("110000", rows.get(0).get("an"));
        assertEquals("北京", rows.get(0).get("bn"));
        assertEquals("3.25", rows.get(0).get("cn"));
        assertEquals("-7", rows.get(1).get("an"));
        assertEquals("", rows.get(1).get("cn"));
    }
}
