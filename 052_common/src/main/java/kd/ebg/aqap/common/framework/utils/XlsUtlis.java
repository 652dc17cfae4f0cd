package kd.ebg.aqap.common.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * Excel 97-2003（.xls）表格读取
 * Reads the workbook stream of the OLE2 compound file and the BIFF8 cell records of one sheet:
 * shared strings, inline strings, numbers, RK values, booleans and cached formula results.
 */
public class XlsUtlis {

    private static final int FREE_SECT = -1;
    private static final int END_OF_CHAIN = -2;

    private XlsUtlis() {
    }

    /**
     * 读取一个工作表的全部行，每行是 列名 -> 单元格文本
     * 第 i 列的列名为 columnNames[i]，多出的列不读，缺的单元格为空串；全空的行不返回。数字不带多余的小数位，例如 16 为 "16"
     *
     * @param fileName    类路径中的资源名，找不到时按文件路径读取
     * @param columnNames 各列的列名
     * @param sheetName   工作表名；为空时取第一个工作表
     * @param hasTitle    为true时第一行是标题行，不返回
     */
    public static List<Map<String, String>> analysisXlsFile(String fileName, String[] columnNames, String sheetName, boolean hasTitle) {
        byte[] workbook;
        try {
            workbook = readWorkbookStream(readFile(fileName));
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取文件%s出错", "XlsUtlis_0", "ebg-aqap-common", new Object[0]), fileName), e);
        }
        TreeMap<Integer, TreeMap<Integer, String>> rows = readSheet(workbook, sheetName);
        if (hasTitle && !rows.isEmpty()) {
            rows.remove(rows.firstKey());
        }
        List<Map<String, String>> result = new ArrayList<>(rows.size());
        for (TreeMap<Integer, String> cells : rows.values()) {
            Map<String, String> row = new LinkedHashMap<>(columnNames.length);
            boolean empty = true;
            for (int col = 0; col < columnNames.length; col++) {
                String value = cells.get(col);
                row.put(columnNames[col], value == null ? "" : value);
                empty = empty && StringUtils.isEmpty(value);
            }
            if (!empty) {
                result.add(row);
            }
        }
        return result;
    }

    private static byte[] readFile(String fileName) throws IOException {
        InputStream in = XlsUtlis.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            File file = new File(fileName);
            if (!file.isFile()) {
                throw new IOException("file not found: " + fileName);
            }
            in = new FileInputStream(file);
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------- OLE2 compound file

    private static byte[] readWorkbookStream(byte[] file) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 512 || buf.getLong(0) != 0xE11AB1A1E011CFD0L) {
            throw new IOException("not an xls (OLE2) file");
        }
        int sectorSize = 1 << buf.getShort(0x1E);
        int miniSectorSize = 1 << buf.getShort(0x20);
        int fatSectors = buf.getInt(0x2C);
        int firstDirSector = buf.getInt(0x30);
        int miniCutoff = buf.getInt(0x38);
        int firstMiniFatSector = buf.getInt(0x3C);
        int firstDifatSector = buf.getInt(0x44);

        List<Integer> fatSectorList = new ArrayList<>(fatSectors);
        for (int i = 0; i < 109 && fatSectorList.size() < fatSectors; i++) {
            fatSectorList.add(buf.getInt(0x4C + i * 4));
        }
        int difat = firstDifatSector;
        while (fatSectorList.size() < fatSectors && difat >= 0) {
            int offset = sectorOffset(difat, sectorSize);
            int perSector = sectorSize / 4 - 1;
            for (int i = 0; i < perSector && fatSectorList.size() < fatSectors; i++) {
                fatSectorList.add(buf.getInt(offset + i * 4));
            }
            difat = buf.getInt(offset + perSector * 4);
        }
        int[] fat = new int[fatSectorList.size() * sectorSize / 4];
        int k = 0;
        for (int sector : fatSectorList) {
            int offset = sectorOffset(sector, sectorSize);
            for (int i = 0; i < sectorSize / 4; i++) {
                fat[k++] = buf.getInt(offset + i * 4);
            }
        }

        byte[] dir = readChain(file, fat, firstDirSector, sectorSize, -1);
        ByteBuffer dirBuf = ByteBuffer.wrap(dir).order(ByteOrder.LITTLE_ENDIAN);
        int rootStart = -1;
        long rootSize = 0;
        int bookStart = -1;
        long bookSize = -1;
        for (int entry = 0; entry + 128 <= dir.length; entry += 128) {
            int nameLength = dirBuf.getShort(entry + 0x40) & 0xFFFF;
            int type = dir[entry + 0x42];
            String name = nameLength >= 2 ? new String(dir, entry, nameLength - 2, StandardCharsets.UTF_16LE) : "";
            int start = dirBuf.getInt(entry + 0x74);
            long size = dirBuf.getInt(entry + 0x78) & 0xFFFFFFFFL;
            if (type == 5) {
                rootStart = start;
                rootSize = size;
            } else if (type == 2 && ("Workbook".equals(name) || ("Book".equals(name) && bookSize < 0))) {
                bookStart = start;
                bookSize = size;
            }
        }
        if (bookStart == -1 && bookSize < 0) {
            throw new IOException("no Workbook stream");
        }
        if (bookSize < miniCutoff) {
            byte[] miniStream = readChain(file, fat, rootStart, sectorSize, rootSize);
            int[] miniFat = toInts(readChain(file, fat, firstMiniFatSector, sectorSize, -1));
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) bookSize);
            for (int sector = bookStart; sector >= 0 && out.size() < bookSize; sector = miniFat[sector]) {
                int length = (int) Math.min(miniSectorSize, bookSize - out.size());
                out.write(miniStream, sector * miniSectorSize, length);
            }
            return out.toByteArray();
        }
        return readChain(file, fat, bookStart, sectorSize, bookSize);
    }

    private static int sectorOffset(int sector, int sectorSize) {
        return (sector + 1) * sectorSize;
    }

    /**
     * Follows a FAT chain; a negative size reads the whole chain.
     */
    private static byte[] readChain(byte[] file, int[] fat, int start, int sectorSize, long size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sector = start;
        int guard = 0;
        while (sector != END_OF_CHAIN && sector != FREE_SECT && (size < 0 || out.size() < size)) {
            int offset = sectorOffset(sector, sectorSize);
            if (sector < 0 || sector >= fat.length || offset + sectorSize > file.length || guard++ > fat.length) {
                throw new IOException("broken sector chain");
            }
            int length = size < 0 ? sectorSize : (int) Math.min(sectorSize, size - out.size());
            out.write(file, offset, length);
            sector = fat[sector];
        }
        return out.toByteArray();
    }

    private static int[] toInts(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int[] ints = new int[bytes.length / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = buf.getInt(i * 4);
        }
        return ints;
    }

    // ---------------------------------------------------------------- BIFF8 records

    private static TreeMap<Integer, TreeMap<Integer, String>> readSheet(byte[] book, String sheetName) {
        ByteBuffer buf = ByteBuffer.wrap(book).order(ByteOrder.LITTLE_ENDIAN);
        List<String> sst = new ArrayList<>(256);
        int sheetOffset = -1;
        int pos = 0;
        // Workbook globals: sheet names with their offsets, and the shared string table.
        while (pos + 4 <= book.length) {
            int type = buf.getShort(pos) & 0xFFFF;
            int length = buf.getShort(pos + 2) & 0xFFFF;
            int data = pos + 4;
            if (type == 0x0085) {
                int offset = buf.getInt(data);
                String name = readShortString(book, data + 6);
                if (sheetOffset < 0 && (StringUtils.isEmpty(sheetName) || sheetName.equals(name))) {
                    sheetOffset = offset;
                }
            } else if (type == 0x00FC) {
                pos = readSst(book, buf, pos, sst);
                continue;
            } else if (type == 0x000A) {
                break;
            }
            pos = data + length;
        }
        if (sheetOffset < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("表格中没有工作表%s", "XlsUtlis_1", "ebg-aqap-common", new Object[0]), sheetName));
        }
        TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        pos = sheetOffset;
        boolean first = true;
        while (pos + 4 <= book.length) {
            int type = buf.getShort(pos) & 0xFFFF;
            int length = buf.getShort(pos + 2) & 0xFFFF;
            int data = pos + 4;
            pos = data + length;
            if (type == 0x000A) {
                break;
            }
            if (first) {
                first = false;
                continue;
            }
            if (!isCell(type) || length < 6) {
                continue;
            }
            int row = buf.getShort(data) & 0xFFFF;
            int col = buf.getShort(data + 2) & 0xFFFF;
            switch (type) {
                case 0x00FD:
                    int index = buf.getInt(data + 6);
                    put(rows, row, col, index < sst.size() ? sst.get(index) : "");
                    break;
                case 0x0204:
                    put(rows, row, col, readString(book, buf.getShort(data + 6) & 0xFFFF, data + 8));
                    break;
                case 0x0203:
                    put(rows, row, col, number(buf.getDouble(data + 6)));
                    break;
                case 0x027E:
                    put(rows, row, col, number(rk(buf.getInt(data + 6))));
                    break;
                case 0x00BD:
                    int last = buf.getShort(data + length - 2) & 0xFFFF;
                    for (int c = col; c <= last; c++) {
                        put(rows, row, c, number(rk(buf.getInt(data + 4 + (c - col) * 6 + 2))));
                    }
                    break;
                case 0x0205:
                    if (book[data + 7] == 0) {
                        put(rows, row, col, book[data + 6] != 0 ? "TRUE" : "FALSE");
                    }
                    break;
                case 0x0006:
                    if ((buf.getShort(data + 12) & 0xFFFF) != 0xFFFF) {
                        put(rows, row, col, number(buf.getDouble(data + 6)));
                    } else if (book[data + 6] == 0) {
                        // A string result follows in the next STRING record.
                        int nextType = pos + 4 <= book.length ? buf.getShort(pos) & 0xFFFF : -1;
                        if (nextType == 0x0207) {
                            put(rows, row, col, readString(book, buf.getShort(pos + 4) & 0xFFFF, pos + 6));
                        }
                    } else if (book[data + 6] == 1) {
                        put(rows, row, col, book[data + 8] != 0 ? "TRUE" : "FALSE");
                    }
                    break;
                default:
                    break;
            }
        }
        return rows;
    }

    private static boolean isCell(int type) {
        return type == 0x00FD || type == 0x0204 || type == 0x0203 || type == 0x027E || type == 0x00BD
                || type == 0x0205 || type == 0x0006;
    }

    private static void put(TreeMap<Integer, TreeMap<Integer, String>> rows, int row, int col, String value) {
        rows.computeIfAbsent(row, r -> new TreeMap<>()).put(col, value);
    }

    private static double rk(int rk) {
        double value;
        if ((rk & 0x02) != 0) {
            value = rk >> 2;
        } else {
            value = Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
        }
        return (rk & 0x01) != 0 ? value / 100 : value;
    }

    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * ShortXLUnicodeString: 1-byte length, flags, characters.
     */
    private static String readShortString(byte[] book, int offset) {
        return readString(book, book[offset] & 0xFF, offset + 1);
    }

    /**
     * Characters after the flags byte at flagsOffset (no rich or extended parts expected).
     */
    private static String readString(byte[] book, int chars, int flagsOffset) {
        boolean wide = (book[flagsOffset] & 0x01) != 0;
        int start = flagsOffset + 1;
        if ((book[flagsOffset] & 0x08) != 0) {
            start += 2;
        }
        if ((book[flagsOffset] & 0x04) != 0) {
            start += 4;
        }
        return wide ? new String(book, start, chars * 2, StandardCharsets.UTF_16LE)
                : new String(book, start, chars, StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads the SST record and its CONTINUE records; returns the position after them.
     */
    private static int readSst(byte[] book, ByteBuffer buf, int pos, List<String> sst) {
        // Collect the record bodies; a string's characters may be split across them.
        List<int[]> parts = new ArrayList<>(4);
        int next = pos;
        do {
            int length = buf.getShort(next + 2) & 0xFFFF;
            parts.add(new int[] {next + 4, length});
            next = next + 4 + length;
        } while (next + 4 <= book.length && (buf.getShort(next) & 0xFFFF) == 0x003C);

        SstReader reader = new SstReader(book, parts);
        reader.skip(4);
        int unique = reader.readInt();
        for (int i = 0; i < unique && reader.hasMore(); i++) {
            int chars = reader.readShort();
            int flags = reader.readByte();
            int runs = (flags & 0x08) != 0 ? reader.readShort() : 0;
            int ext = (flags & 0x04) != 0 ? reader.readInt() : 0;
            sst.add(reader.readChars(chars, (flags & 0x01) != 0));
            reader.skip(runs * 4 + ext);
        }
        return next;
    }

    /**
     * Reads across SST/CONTINUE record bodies; character data that crosses a boundary restarts
     * with a new flags byte.
     */
    private static final class SstReader {
        private final byte[] book;
        private final List<int[]> parts;
        private int part;
        private int offset;

        SstReader(byte[] book, List<int[]> parts) {
            this.book = book;
            this.parts = parts;
        }

        boolean hasMore() {
            return part < parts.size() && (offset < parts.get(part)[1] || part + 1 < parts.size());
        }

        private void nextPartIfAtEnd() {
            while (part < parts.size() && offset >= parts.get(part)[1]) {
                part++;
                offset = 0;
            }
        }

        int readByte() {
            nextPartIfAtEnd();
            return book[parts.get(part)[0] + offset++] & 0xFF;
        }

        int readShort() {
            return readByte() | (readByte() << 8);
        }

        int readInt() {
            return readShort() | (readShort() << 16);
        }

        void skip(int bytes) {
            for (int i = 0; i < bytes; i++) {
                readByte();
            }
        }

        String readChars(int chars, boolean wide) {
            StringBuilder text = new StringBuilder(chars);
            boolean isWide = wide;
            for (int i = 0; i < chars; i++) {
                if (offset >= parts.get(part)[1]) {
                    part++;
                    offset = 0;
                    isWide = (book[parts.get(part)[0] + offset++] & 0x01) != 0;
                }
                text.append(isWide ? (char) readShort() : (char) readByte());
            }
            return text.toString();
        }
    }
}
