/*
 * Loads the rows of one sheet of an .xls workbook into ordered maps keyed by column names the
 * caller supplies. analysisXlsFile opens the source through open, picks the sheet, walks the rows
 * that exist and formats each cell with POI's DataFormatter. Try-with-resources closes both the
 * stream and the workbook. Read errors become a service exception that names the file.
 */
package kd.ebg.aqap.common.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * Excel 97-2003（.xls）表格读取
 */
public class XlsUtlis {

    private XlsUtlis() {
    }

    /**
     * 读取一个工作表的全部行，每行是 列名 -> 单元格文本
     * 第 i 列的列名为 columnNames[i]，多出的列不读，缺的单元格为空串；全空的行不返回。数字按单元格显示的文本，例如 16 为 "16"
     *
     * @param fileName    类路径中的资源名，找不到时按文件路径读取
     * @param columnNames 各列的列名
     * @param sheetName   工作表名；为空时取第一个工作表
     * @param hasTitle    为true时第一行是标题行，不返回
     */
    public static List<Map<String, String>> analysisXlsFile(String fileName, String[] columnNames, String sheetName, boolean hasTitle) {
        // HSSFWorkbook reads only the binary .xls format and does not accept an .xlsx file.
        try (InputStream in = open(fileName); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            // getSheet returns null for an unknown name, and the check below turns that into a
            // service exception.
            Sheet sheet = StringUtils.isEmpty(sheetName) ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
            if (sheet == null) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件%1$s中没有工作表%2$s", "XlsUtlis_1", "ebg-aqap-common", new Object[0]), fileName, sheetName));
            }
            DataFormatter formatter = new DataFormatter();
            // The capacity is only a hint. getLastRowNum is zero-based, hence the +1.
            List<Map<String, String>> result = new ArrayList<>(sheet.getLastRowNum() + 1);
            // The iterator visits only rows that exist in the file, so rows never written are
            // skipped as well as the empty ones filtered below.
            for (Row row : sheet) {
                // Compares against the first existing row rather than row 0, so a sheet that
                // starts at row 3 treats row 3 as the title.
                if (hasTitle && row.getRowNum() == sheet.getFirstRowNum()) {
                    continue;
                }
                Map<String, String> values = new LinkedHashMap<>(columnNames.length);
                boolean empty = true;
                for (int col = 0; col < columnNames.length; col++) {
                    // getCell returns null for a missing cell, and DataFormatter formats null as
                    // an empty string.
                    String value = formatter.formatCellValue(row.getCell(col));
                    // If a name appears twice in columnNames, the later column's value wins and
                    // the map has fewer entries.
                    values.put(columnNames[col], value);
                    // A row is kept if any named column has text. Cells beyond columnNames are
                    // never read, so text there alone does not keep a row.
                    empty = empty && StringUtils.isEmpty(value);
                }
                if (!empty) {
                    result.add(values);
                }
            }
            return result;
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取文件%s出错", "XlsUtlis_0", "ebg-aqap-common", new Object[0]), fileName), e);
        }
    }

    private static InputStream open(String fileName) throws IOException {
        // Tries the classpath first. If the resource is null it opens a file path, which throws
        // FileNotFoundException, an IOException, when the file does not exist either.
        InputStream in = XlsUtlis.class.getClassLoader().getResourceAsStream(fileName);
        return in != null ? in : new FileInputStream(new File(fileName));
    }
}
