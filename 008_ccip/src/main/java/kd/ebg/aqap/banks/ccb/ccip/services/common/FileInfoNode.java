/*
 * Plain holder for three strings with no checks, where each value stays exactly as its setter
 * received it.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.common;

/**
 * 批量付款文件：文件名、文件内容与内容的 MD5（GBK 字节），由 FileUtils 生成并上传，付款报文中引用文件名与 MD5。
 */
public class FileInfoNode {

    private String fileName;

    private String fileContent;

    /**
     * Stored as given; no method here derives it from fileContent.
     */
    private String md5;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
