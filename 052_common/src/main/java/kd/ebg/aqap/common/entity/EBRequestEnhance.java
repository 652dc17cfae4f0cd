/*
 * Immutable pair of customer and user IDs fixed at construction; there are no setters, and null
 * arguments are stored as given.
 */
package kd.ebg.aqap.common.entity;

/**
 * 平台补充的请求信息：请求来自哪个租户（即客户）和用户，不取自请求报文
 */
public class EBRequestEnhance {
    private String customID;
    private String userID;

    public EBRequestEnhance(String customID, String userID) {
        this.customID = customID;
        this.userID = userID;
    }

    public String getCustomID() {
        return customID;
    }

    public String getUserID() {
        return userID;
    }
}
