/*
 * Mutable record of one country: its two- and three-letter codes and its Chinese and English
 * names, all plain strings.
 */
package kd.ebg.aqap.common.framework.bank.info;

/**
 * ISO 3166 国家代码：二位、三位字母代码及中英文名称
 */
public class CountryISOCode {
    private String eChart2;
    private String eChart3;
    private String cnName;
    private String enName;

    /**
     * 二位字母代码，例如 CN
     */
    public String geteChart2() {
        // No length or case check is made, so a code is stored exactly as set.
        return eChart2;
    }

    public void seteChart2(String eChart2) {
        this.eChart2 = eChart2;
    }

    /**
     * 三位字母代码，例如 CHN
     */
    public String geteChart3() {
        return eChart3;
    }

    public void seteChart3(String eChart3) {
        this.eChart3 = eChart3;
    }

    /**
     * Names are stored as given; nothing ties them to the codes.
     */
    public String getCnName() {
        return cnName;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }
}
