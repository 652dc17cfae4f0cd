/*
 * Holds one row of the area-code sheet: an area code, city and province names, the city and
 * province keywords used for matching, a combined keywords string, and a branch name and code.
 * Instances are built by package code from spreadsheet cells and then read through getters;
 * toString renders the row with localized labels.
 */
package kd.ebg.aqap.banks.cmb.dc.area;

import kd.bos.dataentity.resource.ResManager;

public class CMBArea {

    private String areaCode;
    private String city;
    private String province;
    private String cityKeyword;
    private String provinceKeyword;
    /**
     * Comma-joined province and city keywords, or the city keyword alone when there is no province
     * keyword; it is set once at construction and the keyword setters do not recompute it.
     */
    private String keywords;
    private String branchBank;
    /**
     * Value the store hands out as both the area code and the CNAP entry; a row with an empty
     * value here makes the store fall back to its provincial capital.
     */
    private String branchBankCode;

    /**
     * Package-private, so rows are created only inside this package; arguments are stored as
     * given, without trimming or null checks.
     */
    CMBArea(String areaCode, String city, String province, String cityKeyword, String provinceKeyword, String keywords, String branchBank, String branchBankCode) {
        this.areaCode = areaCode;
        this.city = city;
        this.province = province;
        this.cityKeyword = cityKeyword;
        this.provinceKeyword = provinceKeyword;
        this.keywords = keywords;
        this.branchBank = branchBank;
        this.branchBankCode = branchBankCode;
    }

    public String getCityKeyword() {
        return cityKeyword;
    }

    public void setCityKeyword(String cityKeyword) {
        this.cityKeyword = cityKeyword;
    }

    public String getProvinceKeyword() {
        return provinceKeyword;
    }

    public void setProvinceKeyword(String provinceKeyword) {
        this.provinceKeyword = provinceKeyword;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getBranchBank() {
        return branchBank;
    }

    public void setBranchBank(String branchBank) {
        this.branchBank = branchBank;
    }

    public String getBranchBankCode() {
        return branchBankCode;
    }

    public void setBranchBankCode(String branchBankCode) {
        this.branchBankCode = branchBankCode;
    }

    @Override
    public String toString() {
        // Labels come from the resource bundle, so the text varies with locale; areaCode is
        // written both as the bracket prefix and after its own label.
        StringBuilder sb = new StringBuilder();
        sb.append("【");
        sb.append(this.areaCode);
        sb.append(':');
        sb.append(ResManager.loadKDString("关键字=","CMBArea_0","ebg-aqap-banks-cmb-dc",new Object[0]));
        sb.append(this.keywords);
        sb.append(',');
        sb.append(ResManager.loadKDString("省市代码=","CMBArea_1","ebg-aqap-banks-cmb-dc",new Object[0]));
        sb.append(this.areaCode);
        sb.append(',');
        sb.append(ResManager.loadKDString("省份=","CMBArea_2","ebg-aqap-banks-cmb-dc",new Object[0]));
        sb.append(this.province);
        sb.append(',');
        sb.append(ResManager.loadKDString("城市=","CMBArea_3","ebg-aqap-banks-cmb-dc",new Object[0]));
        sb.append(this.city);
        sb.append(',');
        sb.append(ResManager.loadKDString("联行号（地区码）=","CMBArea_4","ebg-aqap-banks-cmb-dc",new Object[0]));
        sb.append(this.branchBankCode);
        sb.append("】");
        return sb.toString();
    }
}
