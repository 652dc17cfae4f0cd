/*
 * Scheduled step that derives intraday balances. For each downloaded MT942_*.txt file it reads the
 * date from the name and fetches the previous day's MT940. For every intraday statement it starts
 * from that previous closing balance for the same account, applies each entry, and saves the
 * result timed at the current second. find picks the base statement and fileDate parses the name.
 * Each file is moved to the MT942 folder after its statements are handled.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.handler;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.MtStatement;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.OcbcUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.AbstractBizHandler;
import kd.ebg.aqap.proxy.oversea.repository.OverseaBalanceRepository;

/**
 * 处理调度下载的日间对账单（MT942_yyyyMMdd.txt，当日累计的交易）：以前一日日终对账单（MT940）的期末余额加上当日贷方、减去借方
 * （冲正反向计）得出日间余额，存入境外余额表（余额时点为处理时间）；没有前一日对账单的账号不计算。文件移到 mt942 目录
 */
public class OCBCSG_DC_MT942_Handler extends AbstractBizHandler {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(OCBCSG_DC_MT942_Handler.class);

    public OCBCSG_DC_MT942_Handler(EBContext context) {
        super(context);
    }

    @Override
    protected void handle() {
        for (File file : OcbcUtil.listDownloaded("MT942_", ".txt")) {
            LocalDate date = fileDate(file.getName());
            // When the name yields no date, previous stays null and no previous-day file is
            // fetched.
            String previous = date == null ? null : OcbcUtil.fetchBankFile(OcbcUtil.getMt940FileName(date.minusDays(1)), OcbcUtil.MT940);
            for (MtStatement intraday : MtStatement.parse(OcbcUtil.readFile(file))) {
                MtStatement base = find(previous, intraday.getAccountNo());
                // Without a base closing balance nothing is saved for that account, because the
                // entries alone cannot give an absolute balance.
                if (base == null || base.getClosingBalance() == null) {
                    logger.info("账号" + intraday.getAccountNo() + "没有前一日的日终对账单，不计算日间余额");
                    continue;
                }
                BigDecimal balance = base.getClosingBalance();
                for (MtStatement.Entry entry : intraday.getEntries()) {
                    // Worked example: a base of 1000.00 with a C of 200.00 and an RC of 50.00
                    // gives 1000.00 + 200.00 − 50.00 = 1150.00.
                    boolean add = entry.isCredit() != entry.isReversal();
                    balance = add ? balance.add(entry.getAmount()) : balance.subtract(entry.getAmount());
                }
                String currency = intraday.getCurrency() == null ? base.getCurrency() : intraday.getCurrency();
                // Current and available balance are both the computed figure and the base closing
                // balance is the last amount; nanoseconds are dropped from the time.
                SpringContextUtil.getBean(OverseaBalanceRepository.class).save(intraday.getAccountNo(), currency, LocalDateTime.now().withNano(0), balance, balance,
                        base.getClosingBalance());
            }
            OcbcUtil.moveToDone(file, OcbcUtil.MT942);
        }
    }

    /**
     * Returns the first statement in the content whose account equals accountNo, or null when
     * there is none; a null accountNo never matches.
     */
    private static MtStatement find(String content, String accountNo) {
        for (MtStatement statement : MtStatement.parse(content)) {
            if (accountNo != null && accountNo.equals(statement.getAccountNo())) {
                return statement;
            }
        }
        return null;
    }

    private static LocalDate fileDate(String fileName) {
        try {
            // Reads the eight characters after MT942_ as yyyyMMdd; a name that is too short or not
            // a valid date throws a runtime exception here, which is turned into null.
            return LocalDate.parse(fileName.substring("MT942_".length(), "MT942_".length() + 8), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
