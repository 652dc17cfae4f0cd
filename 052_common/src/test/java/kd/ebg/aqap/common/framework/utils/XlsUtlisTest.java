package kd.ebg.aqap.common.framework.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Fixtures were written by an independent .xls writer: small.xls keeps its workbook in the
 * mini stream, continue.xls has a shared string table spread over CONTINUE records.
 */
public class XlsUtlisTest {

    @Test
    public void readsNamedSheetWithoutTitleRow() {
        List<Map<String, String>> rows = XlsUtlis.analysisXlsFile("xls/small.xls", new String[] {"an", "bn", "cn"}, "areas", true);
        assertEquals(2, rows.size());
        assertEquals("110000", rows.get(0).get("an"));
        assertEquals("北京", rows.get(0).get("bn"));
        assertEquals("3.25", rows.get(0).get("cn"));
        assertEquals("-7", rows.get(1).get("an"));
        assertEquals("", rows.get(1).get("cn"));
    }

    @Test
    public void readsSharedStringsAcrossContinueRecords() {
        List<Map<String, String>> rows = XlsUtlis.analysisXlsFile("xls/continue.xls", new String[] {"an", "bn"}, "rows", false);
        assertEquals(300, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder expected = new StringBuilder("名称" + i + "-");
            for (int x = 0; x < i % 20; x++) {
                expected.append('x');
            }
            assertEquals(String.valueOf(i), rows.get(i).get("an"));
            assertEquals(expected.toString(), rows.get(i).get("bn"));
        }
    }
}
