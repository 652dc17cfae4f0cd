/*
 * Upload task states that summarize a batch: 1 nothing uploaded, 2 partly uploaded, 3 all
 * uploaded, 4 all failed. Each has a localized label resolved on each getCnName call and an
 * English name.
 */
package kd.ebg.aqap.common.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/** 上传任务状态.
 */
public enum UploadTaskStatusEnum {
    //1未上传 2部分上传 3全部上传 4全部失败
    UN_UPLOAD(1, new MultiLangEnumBridge("未上传","UploadTaskStatusEnum_0","ebg-aqap-common"), "SATRT"),

    UPLOAD_PROCESSING(2, new MultiLangEnumBridge("部分上传","UploadTaskStatusEnum_1","ebg-aqap-common"), "UPLOADING"),

    UPLOAD_SUCCESS(3, new MultiLangEnumBridge("全部上传","UploadTaskStatusEnum_2","ebg-aqap-common"), "SUCCESS"),

    UPLOAD_FAIL(4, new MultiLangEnumBridge("全部失败","UploadTaskStatusEnum_3","ebg-aqap-common"), "FAIL"),

    ;
    /**
     * The English names repeat those of UploadStatusEnum, such as "UPLOADING", so an English name
     * alone does not show which enum a value came from; compare ids within one enum instead.
     */
    private int id;

    private MultiLangEnumBridge cnName;

    private String enName;

    UploadTaskStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
        this.id = id;
        this.cnName = cnName;
        this.enName = enName;

    }

    /**
     * @return the id
     */
    public int getId() {
        return this.id;
    }

    /**
     * @return the cnName
     */
    public String getCnName() {
        return this.cnName.loadKDString();
    }

    /**
     * @return the enName
     */
    public String getEnName() {
        return this.enName;
    }

}
