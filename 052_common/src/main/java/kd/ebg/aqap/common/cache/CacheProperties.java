/*
 * Spring-managed bean holding expiry times and one lock-wait time for the caches, as plain longs
 * with getters and setters. The defaults below apply until a setter changes them. The class
 * neither converts nor checks values, so zero or negative numbers pass through unchanged. The unit
 * of each value is decided by the code that reads it.
 */
package kd.ebg.aqap.common.cache;

import org.springframework.stereotype.Component;

/**
 * As a Spring component it is shared by default, so a setter call changes the value every injected
 * user sees.
 */
@Component
public class CacheProperties {

    private long authExpire = 1201;                //认证数据过期时间
    private long detailExpire = 30;              //交易明细过期时间
    private long detailPagingExpire = 1800;        //翻页查询的数据集过期时间
    /**
     * 60 * 60 evaluates to 3600, read in the same unit as the other fields.
     */
    private long detailSyncPeriodExpire = 60 * 60;    //同步周期过期时间
    /**
     * This is a wait time for a lock, not an expiry, though it sits among the expiry fields.
     */
    private long detailWaittingLock = 90;        //等待锁的时间
    private long publicKeyExpire = 5;        //银行公钥/证书过期时间


    private long bankCurrencyExpire = 10;    //银行币种缓存过期时间

    private long isoCurrencyExpire = 10;     //ISO币种缓存过期时间


    public long getAuthExpire() {

        return authExpire;

    }


    public void setAuthExpire(long authExpire) {

        this.authExpire = authExpire;

    }


    public long getDetailExpire() {

        return detailExpire;

    }


    public void setDetailExpire(long detailExpire) {

        this.detailExpire = detailExpire;

    }


    public long getDetailPagingExpire() {

        return detailPagingExpire;

    }


    public void setDetailPagingExpire(long detailPagingExpire) {

        this.detailPagingExpire = detailPagingExpire;

    }


    public long getDetailSyncPeriodExpire() {

        return detailSyncPeriodExpire;

    }


    public void setDetailSyncPeriodExpire(long detailSyncPeriodExpire) {

        this.detailSyncPeriodExpire = detailSyncPeriodExpire;

    }


    public long getDetailWaittingLock() {

        return detailWaittingLock;

    }


    public void setDetailWaittingLock(long detailWaittingLock) {

        this.detailWaittingLock = detailWaittingLock;

    }


    public long getPublicKeyExpire() {

        return publicKeyExpire;

    }


    public void setPublicKeyExpire(long publicKeyExpire) {

        this.publicKeyExpire = publicKeyExpire;

    }

    public long getBankCurrencyExpire() {

        return bankCurrencyExpire;

    }


    public void setBankCurrencyExpire(long bankCurrencyExpire) {

        this.bankCurrencyExpire = bankCurrencyExpire;

    }


    public long getIsoCurrencyExpire() {

        return isoCurrencyExpire;

    }


    public void setIsoCurrencyExpire(long isoCurrencyExpire) {

        this.isoCurrencyExpire = isoCurrencyExpire;

    }

}
