/*
 * Scheduled step that turns downloaded end-of-day statement files into saved balances. Each
 * MT940_*.txt file is parsed, and every statement that has an account, a closing balance and a
 * closing date is saved to the oversea balance repository. Statements missing any of these are
 * logged and skipped, and the file is then moved to the MT940 folder either way.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.handler;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalTime;

import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.MtStatement;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.OcbcUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.AbstractBizHandler;
import kd.ebg.aqap.proxy.oversea.repository.OverseaBalanceRepository;

/**
 * 处理调度下载的日终对账单（MT940_*.txt）：每个账号的期末余额（:62F:）、可用余额（:64:，没有时同期末余额）与
 * 期初余额（:60F:，作上日余额）存入境外余额表，余额时点为对账单日的日终；交易明细留在文件中供明细查询读取，文件移到 mt940 目录
 */
public class OCBCSG_DC_MT940_Handler extends AbstractBizHandler {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(OCBCSG_DC_MT940_Handler.class);

    public OCBCSG_DC_MT940_Handler(EBContext context) {
        super(context);
    }

    @Override
    protected void handle() {
        for (File file : OcbcUtil.listDownloaded("MT940_", ".txt")) {
            for (MtStatement statement : MtStatement.parse(OcbcUtil.readFile(file))) {
                // All three fields are needed because the saved row is keyed by account and timed
                // by the closing date.
                if (statement.getAccountNo() == null || statement.getClosingBalance() == null || statement.getClosingDate() == null) {
                    logger.info("对账单" + file.getName() + "中的" + statement.getReference() + "缺少账号或期末余额，跳过");
                    continue;
                }
                // With no available balance, the closing balance is used for both; e.g. closing
                // 1000.00 and nothing else stores 1000.00 twice.
                BigDecimal available = statement.getAvailableBalance() == null ? statement.getClosingBalance() : statement.getAvailableBalance();
                // The row is timed at 23:59:59 on the closing date to mark it as that day's
                // end-of-day balance; the opening balance is stored as the last amount.
                SpringContextUtil.getBean(OverseaBalanceRepository.class).save(statement.getAccountNo(), statement.getCurrency(),
                        statement.getClosingDate().atTime(LocalTime.of(23, 59, 59)),
                        statement.getClosingBalance(), available, statement.getOpeningBalance());
            }
            // The move happens only after every statement in the file is handled; an exception
            // thrown earlier leaves the file where it is.
            OcbcUtil.moveToDone(file, OcbcUtil.MT940);
        }
    }
}
