// Stand-in for WeChat Pay's bill download server (045_dc, "WECHAT_DC"), written for this project.
package kd.ebg.aqap.stub.bankfront;

import org.jdom.Element;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plays WeChat Pay's "download bill" API as 045_dc's packer and parser expect it: HTTP POST of a UTF-8
 * {@code <xml>} with appid, mch_id, bill_date (yyyy-MM-dd), bill_type, optional sub_appid/sub_mch_id,
 * nonce_str and sign (MD5 of the other non-empty fields sorted by name, {@code k=v&...&key=KEY}, upper-case
 * hex) to any path (the client uses {@code /pay/downloadbill}).
 *
 * <p>The merchant (sub_mch_id if given, else mch_id) is the ledger account of that number kept at bank code
 * WECHAT. The answer is the day's bill as text: a header line, one line per transaction of that day with
 * every field prefixed by {@code `} (交易时间, 公众账号ID, 商户号, 特约商户号, 设备号, 微信订单号, 商户订单号, 用户标识,
 * 交易类型, 交易状态, 付款银行, 货币种类, 应结订单金额, 代金券金额, 微信退款单号, 商户退款单号, 退款金额, 充值券退款金额,
 * 退款类型, 退款状态, 商品名称, 商户数据包, 手续费, 费率), then the summary lines starting with 总交易单数.
 * Money in is a positive amount, money out a negative one; the fee is 0.6% of the amount (the stand-in's rate).
 *
 * <p>Errors are {@code <xml><return_code>FAIL</return_code><return_msg>..</return_msg><error_code>..</error_code></xml>}:
 * 20001 bad request or bill date (not a past day), 20002 "No Bill Exist" (no transaction that day, as
 * WeChat answers), SIGNERROR wrong signature, NOAUTH unknown merchant. Every merchant's API key is
 * {@link #API_KEY}. The codes and the key are this stand-in's choice.
 */
public final class WechatDcFront extends HttpFront {

    public static final String NAME = "WECHAT_DC";
    /** The bank code of the merchant accounts in the ledger. */
    public static final String BANK_CODE = "WECHAT";
    /** The API (sign) key every merchant of this stand-in has set. */
    public static final String API_KEY = "standinwechatpaykey0123456789abc";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final BigDecimal FEE_RATE = new BigDecimal("0.006");

    private WechatDcFront(Ledger ledger, PrintStream log) {
        super(NAME, ledger, log);
    }

    /** Starts the handler on 127.0.0.1:port (0 = free port). */
    public static WechatDcFront start(Ledger ledger, int port, PrintStream log) throws IOException {
        WechatDcFront front = new WechatDcFront(ledger, log);
        front.listen(port);
        return front;
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        Map<String, String> fields = new TreeMap<>();
        try {
            Element xml = XmlCodec.parse(XmlCodec.decode(request.body, request.contentType, "UTF-8"));
            for (Object child : xml.getChildren()) {
                fields.put(((Element) child).getName(), ((Element) child).getTextTrim());
            }
        } catch (Exception e) {
            return error("20001", "参数格式错误：" + e.getMessage());
        }
        String sign = fields.remove("sign");
        if (sign == null || !sign.equals(sign(fields))) {
            return error("SIGNERROR", "签名错误");
        }
        String merchant = fields.containsKey("sub_mch_id") ? fields.get("sub_mch_id") : fields.get("mch_id");
        if (fields.get("appid") == null || Refusal.own(ledger, BANK_CODE, merchant) == null) {
            return error("NOAUTH", "商户号不存在或未开通账单下载：" + merchant);
        }
        LocalDate day;
        try {
            day = LocalDate.parse(String.valueOf(fields.get("bill_date")));
        } catch (DateTimeParseException e) {
            return error("20001", "bill_date格式不正确");
        }
        if (!day.isBefore(ledger.now().toLocalDate())) {
            return error("20001", "账单日期须早于今天");
        }
        // bill_type is never read, so every line of the day is listed. WeChat Pay lists only
        // payments for SUCCESS and only refunds for REFUND.
        List<Transaction> found = ledger.transactions(merchant, day, day);
        if (found.isEmpty()) {
            return error("20002", "No Bill Exist");
        }
        StringBuilder bill = new StringBuilder("交易时间,公众账号ID,商户号,特约商户号,设备号,微信订单号,商户订单号,用户标识,交易类型,"
                + "交易状态,付款银行,货币种类,应结订单金额,代金券金额,微信退款单号,商户退款单号,退款金额,充值券退款金额,退款类型,退款状态,"
                + "商品名称,商户数据包,手续费,费率\r\n");
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal fees = BigDecimal.ZERO;
        for (Transaction t : found) {
            BigDecimal amount = t.isDebit() ? t.getAmount().negate() : t.getAmount();
            // Every line pays a fixed 0.6% fee, rounded half up to cents. WeChat Pay uses each
            // merchant's own rate instead.
            BigDecimal fee = t.getAmount().multiply(FEE_RATE).setScale(2, RoundingMode.HALF_UP);
            total = total.add(amount);
            fees = fees.add(fee);
            String[] row = {t.getDateTime().format(TIME), fields.get("appid"), fields.get("mch_id"),
                    fields.containsKey("sub_mch_id") ? merchant : "0", "", t.getSerialNo(), t.getReference(),
                    t.getOppAccNo(), "NATIVE", t.isDebit() ? "REFUND" : "SUCCESS", t.getOppBankName(), t.getCurrency(),
                    amount.toPlainString(), "0.00", "", "", t.isDebit() ? t.getAmount().toPlainString() : "0.00", "0.00",
                    "", "", t.getExplanation(), "", fee.toPlainString(), "0.60%"};
            for (int i = 0; i < row.length; i++) {
                bill.append(i == 0 ? "`" : ",`").append(row[i].replace(",", " "));
            }
            bill.append("\r\n");
        }
        bill.append("总交易单数,应结订单总金额,退款总金额,充值券退款总金额,手续费总金额,订单总金额,申请退款总金额\r\n`")
                .append(found.size()).append(",`").append(total.toPlainString()).append(",`0.00,`0.00,`")
                .append(fees.toPlainString()).append(",`").append(total.toPlainString()).append(",`0.00\r\n");
        // tar_type is ignored, so the bill is always plain text. WeChat Pay answers GZIP with a
        // compressed file.
        return new Reply(200, "text/plain; charset=UTF-8", bill.toString().getBytes(StandardCharsets.UTF_8),
                "bill " + merchant + " " + day + ": " + found.size() + " lines");
    }

    /** WeChat Pay's MD5 signature of the fields (sign itself already removed). */
    static String sign(Map<String, String> fields) throws NoSuchAlgorithmException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append("key=").append(API_KEY);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static Reply error(String code, String msg) {
        String xml = "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[" + msg
                + "]]></return_msg><error_code><![CDATA[" + code + "]]></error_code></xml>";
        return new Reply(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8), "FAIL " + code + " " + msg);
    }
}
