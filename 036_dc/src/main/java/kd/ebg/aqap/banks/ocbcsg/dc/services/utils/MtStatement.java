/*
 * Parses SWIFT MT940/MT942 text into statement objects. The static parse walks the lines and joins
 * each tag with its continuation lines. It then hands each finished tag and value to apply on the
 * statement opened by the latest :20:. apply sets the balances and appends Entry objects, and a
 * :86: attaches its text to the entry added last, so tag order matters. Balances carry a sign,
 * where D means negative, and amounts use a comma as the decimal mark.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SWIFT MT940（日终对账单）与 MT942（日间对账单）的内容
 * 读取的域：:20: 参考号、:25: 账号、:60F:/:60M: 期初余额、:61: 交易、:86: 交易附言、:62F:/:62M: 期末余额、:64: 可用余额、
 * :13D: 日间对账单时间；金额的小数点为逗号
 */
public class MtStatement {

    /**
     * Matches a tag line: two digits and an optional letter between colons, with the rest as the
     * first line of the value. For example, ":60F:C250301SGD1000,00" gives tag 60F.
     */
    private static final Pattern TAG = Pattern.compile("^:(\\d{2}[A-Z]?):(.*)$");
    /**
     * Groups: debit/credit mark, yyMMdd date, 3-letter currency, comma-decimal amount. For
     * example, C250301SGD1234,56 gives +1234.56 on 2025-03-01.
     */
    private static final Pattern BALANCE = Pattern.compile("^([CD])(\\d{6})([A-Z]{3})([0-9,]+)");
    /**
     * Groups: 1 value date; 2 optional 4-digit date; 3 mark, with RC/RD tried before C/D; 4
     * optional letter; 5 amount; 6 type code; 7 customer reference up to any slash; 8 bank
     * reference after //. For example, 250304D4200,50NTRFINV42//B99 gives a 4200.50 debit of type
     * NTRF with references INV42 and B99.
     */
    private static final Pattern ENTRY = Pattern.compile("^(\\d{6})(\\d{4})?(RC|RD|C|D)([A-Z])?([0-9,]+)([A-Z][A-Z0-9]{3})([^/]*)(?://(.*))?$");
    private static final DateTimeFormatter YYMMDD = DateTimeFormatter.ofPattern("yyMMdd");

    private String reference;
    private String accountNo;
    private String currency;
    private LocalDate openingDate;
    private BigDecimal openingBalance;
    private LocalDate closingDate;
    private BigDecimal closingBalance;
    private BigDecimal availableBalance;
    /**
     * Transactions in file order. Each :61: adds one, and a following :86: fills its information.
     */
    private final List<Entry> entries = new ArrayList<>(16);

    /**
     * 一笔交易（:61: 与随后的 :86:）
     */
    public static class Entry {
        private LocalDate valueDate;
        /**
         * True for the C and RC marks. reversal is true for RC and RD.
         */
        private boolean credit;
        private boolean reversal;
        private BigDecimal amount;
        private String typeCode;
        private String customerRef;
        private String bankRef;
        /**
         * Default to "" so callers get an empty string when no second :61: line or no :86:
         * follows.
         */
        private String supplementary = "";
        private String information = "";

        public LocalDate getValueDate() {
            return valueDate;
        }

        public boolean isCredit() {
            return credit;
        }

        public boolean isReversal() {
            return reversal;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public String getTypeCode() {
            return typeCode;
        }

        public String getCustomerRef() {
            return customerRef;
        }

        public String getBankRef() {
            return bankRef;
        }

        public String getSupplementary() {
            return supplementary;
        }

        public String getInformation() {
            return information;
        }
    }

    /**
     * 解析文件内容，一个文件可含多个账号的对账单（每个以 :20: 开始）
     */
    public static List<MtStatement> parse(String content) {
        List<MtStatement> statements = new ArrayList<>(4);
        // Null content gives an empty list.
        if (content == null) {
            return statements;
        }
        MtStatement current = null;
        String tag = null;
        StringBuilder value = new StringBuilder();
        // Carriage returns are removed first, so CRLF and LF files split the same way.
        for (String rawLine : content.replace("\r", "").split("\n")) {
            String line = rawLine.trim();
            // Blank lines and lines starting with { or -} are skipped, so block wrapper lines
            // never become continuation text.
            if (line.isEmpty() || line.startsWith("{") || line.startsWith("-}")) {
                continue;
            }
            Matcher matcher = TAG.matcher(line);
            if (matcher.matches()) {
                // A tag is applied only once its value is complete, which is when the next tag
                // begins. Tags that come before the first :20: have no statement and are dropped.
                if (tag != null && current != null) {
                    current.apply(tag, value.toString());
                }
                tag = matcher.group(1);
                value.setLength(0);
                value.append(matcher.group(2));
                // A new statement is created before the :20: value is applied, so the reference
                // lands in that new statement.
                if ("20".equals(tag)) {
                    current = new MtStatement();
                    statements.add(current);
                }
            } else if (tag != null) {
                // A non-tag line continues the current value after a newline; :61: later splits
                // its supplementary line off at that newline. Lines before any tag are ignored.
                value.append('\n').append(line);
            }
        }
        // Applies the last tag, since no following tag line triggers it.
        if (tag != null && current != null) {
            current.apply(tag, value.toString());
        }
        return statements;
    }

    private void apply(String tag, String value) {
        switch (tag) {
            case "20":
                reference = value.trim();
                break;
            case "25":
                accountNo = value.trim();
                break;
            // First and intermediate opening balances both set the date, currency and signed
            // amount. A value that does not match BALANCE leaves them unchanged.
            case "60F":
            case "60M": {
                Matcher m = BALANCE.matcher(value.trim());
                if (m.find()) {
                    openingDate = LocalDate.parse(m.group(2), YYMMDD);
                    currency = m.group(3);
                    openingBalance = signed(m.group(1), m.group(4));
                }
                break;
            }
            case "62F":
            case "62M": {
                Matcher m = BALANCE.matcher(value.trim());
                if (m.find()) {
                    closingDate = LocalDate.parse(m.group(2), YYMMDD);
                    // The closing balance's currency overwrites the one taken from the opening
                    // balance.
                    currency = m.group(3);
                    closingBalance = signed(m.group(1), m.group(4));
                }
                break;
            }
            // Only the signed amount is stored for :64:; its date and currency are not kept.
            case "64": {
                Matcher m = BALANCE.matcher(value.trim());
                if (m.find()) {
                    availableBalance = signed(m.group(1), m.group(4));
                }
                break;
            }
            case "61": {
                // A limit of 2 separates the first line from everything after it, so all
                // continuation lines together become supplementary.
                String[] lines = value.split("\n", 2);
                Matcher m = ENTRY.matcher(lines[0].trim());
                if (m.find()) {
                    Entry entry = new Entry();
                    entry.valueDate = LocalDate.parse(m.group(1), YYMMDD);
                    String mark = m.group(3);
                    // For example, RD gives reversal true and credit false, while C gives credit
                    // true and reversal false.
                    entry.reversal = mark.startsWith("R");
                    entry.credit = mark.endsWith("C");
                    entry.amount = amount(m.group(5));
                    entry.typeCode = m.group(6);
                    entry.customerRef = m.group(7) == null ? "" : m.group(7).trim();
                    entry.bankRef = m.group(8) == null ? "" : m.group(8).trim();
                    entry.supplementary = lines.length > 1 ? lines[1].trim() : "";
                    entries.add(entry);
                }
                break;
            }
            case "86":
                if (!entries.isEmpty()) {
                    // Multi-line text is joined with spaces. A :86: that comes before any :61: of
                    // this statement is ignored.
                    entries.get(entries.size() - 1).information = value.replace('\n', ' ').trim();
                }
                break;
            default:
                break;
        }
    }

    private static BigDecimal signed(String mark, String amount) {
        BigDecimal value = amount(amount);
        // Only D negates the amount; C stays positive.
        return "D".equals(mark) ? value.negate() : value;
    }

    private static BigDecimal amount(String text) {
        // The comma becomes a decimal point, and a trailing point gets a 0. For example, "12,34"
        // gives 12.34 and "1000," gives "1000.0".
        String value = text.replace(',', '.');
        if (value.endsWith(".")) {
            value = value + "0";
        }
        return new BigDecimal(value);
    }

    public String getReference() {
        return reference;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getCurrency() {
        return currency;
    }

    public LocalDate getOpeningDate() {
        return openingDate;
    }

    public BigDecimal getOpeningBalance() {
        return openingBalance;
    }

    public LocalDate getClosingDate() {
        return closingDate;
    }

    public BigDecimal getClosingBalance() {
        return closingBalance;
    }

    public BigDecimal getAvailableBalance() {
        return availableBalance;
    }

    public List<Entry> getEntries() {
        // Returns the internal list itself, so a caller's changes affect this statement.
        return entries;
    }
}
