/*
 * Per-item upload states with ids 0 to 3 for not uploaded, uploading, done and failed, each with a
 * localized label and an English name. There are no setters.
 */
package kd.ebg.aqap.common.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/** 上传状态.
 */
public enum UploadStatusEnum {
    //0未上传 1上传中 2上传完成 3上传失败
    UN_UPLOAD(0, new MultiLangEnumBridge("未上传","UploadStatusEnum_0","ebg-aqap-common"), "SATRT"),

	UPLOAD_PROCESSING(1, new MultiLangEnumBridge("上传中","UploadStatusEnum_1","ebg-aqap-common"), "UPLOADING"),

    UPLOAD_SUCCESS(2, new MultiLangEnumBridge("上传完成","UploadStatusEnum_2","ebg-aqap-common"), "SUCCESS"),

    UPLOAD_FAIL(3, new MultiLangEnumBridge("上传失败","UploadStatusEnum_3","ebg-aqap-common"), "FAIL"),

	;
	/**
	 * Ids start at 0, while the matching states in UploadTaskStatusEnum start at 1, so ids from
	 * the two enums must not be mixed.
	 */
	private int id;

	private MultiLangEnumBridge cnName;

	/**
	 * These differ from the constant names, for example "SATRT" for UN_UPLOAD, so valueOf on an
	 * English name does not find the constant.
	 */
	private String enName;

	UploadStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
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
