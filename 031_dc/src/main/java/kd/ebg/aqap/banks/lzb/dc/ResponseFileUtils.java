/*
 * Loads a bank response file and splits its content into records on "|". getRspRecords first
 * sleeps for the WAITING_FOR_DATA interval so the file can be ready. It then picks the source from
 * BankBusinessConfig.getFileMethod: "2" fetches through FileDataFroxy, and "1" reads the file
 * under DATA_DIR on local disk. Interruption, a missing file and read errors are all turned into
 * service exceptions.
 */
package kd.ebg.aqap.banks.lzb.dc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.services.proxy.FileDataFroxy;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

public class ResponseFileUtils {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ResponseFileUtils.class);

    /**
     * WAITING_FOR_DATA must parse as a long, or Long.parseLong throws NumberFormatException before
     * any read. With the default "500", the call waits 500 ms first.
     */
    public static String[] getRspRecords(String fileName) {

        //读取文件前按配置的等待间隔等待数据就绪

        long waiting4DataTime = Long.parseLong(RequestContextUtils.getBankParameterValue(LZBDcMetaDataImpl.WAITING_FOR_DATA));
        try {
            // sleep is static and always pauses the calling thread. A negative configured value
            // makes it throw IllegalArgumentException.
            Thread.currentThread().sleep(waiting4DataTime);
        } catch (InterruptedException e) {
            throw EBExceiptionUtil.serviceException(e);
        }

        // Stays empty when the fetch setting is neither "2" nor "1", so nothing is read.
        String detailContent = "";
        if("2".equals(BankBusinessConfig.getFileMethod())){
            detailContent = new FileDataFroxy().getContent(fileName);
        }else if("1".equals(BankBusinessConfig.getFileMethod())){
            detailContent = getFileFromLocal(fileName);
        }
        // The whole response content is logged at info level.
        logger.info("Content:" + detailContent);
        // Only "|" is passed as the separator, so after a local read the "\n" that joins file
        // lines stays inside the record where it falls.
        return StringUtils.split(detailContent, "|");
    }

    private static String getFileFromLocal(String fileName) {

        StringBuilder sb = new StringBuilder();
        String dataDir = RequestContextUtils.getBankParameterValue(LZBDcMetaDataImpl.DATA_DIR);
        // The file name is resolved as a child of the configured DATA_DIR directory.
        File file = new File(dataDir, fileName);
        // 以文件为参数新建一个文件读取流
        InputStreamReader fReader = null;
        try {
            // The file is decoded with the charset set for the bank connection (GBK by default).
            fReader = new InputStreamReader(new FileInputStream(file), Charset.forName(RequestContextUtils.getCharset()));
        } catch (FileNotFoundException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未找到银行返回的应答文件",
                    "ResponseFileUtils_0",
                    "ebg-aqap-banks-lzb-dc"),e);
        }
        // 再以读取流为基础，在套一个缓冲区,以便快速读取。
        BufferedReader reader = new BufferedReader(fReader);
        String line = null;

        try {
            // readLine strips each line terminator, and the loop re-appends "\n". A file whose
            // lines end in "\r\n" therefore comes back with "\n" endings.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("读取银行返回的应答文件出错",
                    "ResponseFileUtils_1",
                    "ebg-aqap-banks-lzb-dc"),e);
        } finally {
            // Closing the BufferedReader also closes the wrapped file stream. Doing it in finally
            // releases the file even when a read fails.
            try {
                reader.close();
            } catch (IOException e) {
                logger.error("关闭流异常" + e.getMessage());
            }
        }
        // 去掉最后一行追加的换行符
        if (sb.length() > 0) {
            // The length check keeps an empty file as "", where delete(-1, 0) would throw. For
            // example, lines "a" and "b" build "a\nb\n", which is trimmed to "a\nb".
            sb.delete(sb.length() - 1, sb.length());
        }
        return sb.toString();
    }
}
