package kd.ebg.aqap.banks.pab.dc.services.utils;

import java.util.Collections;
import java.util.Set;

/**
 * 交易明细查询的常量
 */
public class DetailConstants {

    /**
     * 表示"查询无明细"的返回码：应答为这些返回码时结束翻页并返回空明细，而不是报错
     * 平安银行无明细时通常返回 000000 且 PageRecCount 为 0（由明细实现按页记录数处理），
     * 因此这里不预置返回码；遇到银行以错误码表示无明细的情况时在此补充
     */
    public static final Set<String> NO_RECORDS_CODES = Collections.emptySet();

    /**
     * This class holds constants only. NO_RECORDS_CODES is immutable, so codes are added in its
     * declaration, not at runtime.
     */
    private DetailConstants() {
    }
}
