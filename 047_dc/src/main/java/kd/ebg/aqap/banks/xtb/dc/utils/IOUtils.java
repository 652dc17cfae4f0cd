/*
 * Exchanges request and response files with the bank through a local directory named by the bank
 * parameter "file_dir". Uploads write the request text into that directory, and waitForUpload
 * polls isuploaded until the file is present. Downloads sleep for "file_timeout" milliseconds,
 * then read the whole response file with the request charset. I/O, missing-file and interrupt
 * failures are rethrown as service exceptions.
 */
package kd.ebg.aqap.banks.xtb.dc.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.utils.FileCommonUtils;

public class IOUtils {

	private static EBGLogger log = EBGLogger.getInstance().getLogger(IOUtils.class);

	/**
	 * 从本地文件中读取银企文件
	 */
	public static String downloadFileFromLocal(String fileName) {

		String downloadDir = RequestContextUtils.getParameter().getBankParameter("file_dir");
		String file_timeout = RequestContextUtils.getParameter().getBankParameter("file_timeout");
		
		
		log.info("文件参数读取时间："+file_timeout);
		
		// Long.parseLong throws NumberFormatException when the parameter is absent or not numeric,
		// so that error escapes instead of a service exception.
		long waitingtime = Long.parseLong(file_timeout);
		
		try {
			
			// The whole timeout is always waited before reading, even if the response file is
			// already there.
			Thread.currentThread().sleep(waitingtime);

		} catch (InterruptedException e) {
			throw EBExceiptionUtil.serviceException(e);
		}
		StringBuilder sb = new StringBuilder();
		String dir = downloadDir;
		File file = FileCommonUtils.getFileByPath(dir, fileName);
		// Fails before opening, with both directory and file name in the message.
		if (!file.exists()) {
			throw EBExceiptionUtil.serviceException(String
					.format(ResManager.loadKDString("未找到银行返回应答文件:%1$s,%2$s", "IOUtils_4", "ebg-aqap-banks-xtb-dc"), dir,
							fileName));
		}
		try (InputStreamReader fReader = new InputStreamReader(new FileInputStream(file), RequestContextUtils.getCharset()); BufferedReader reader = new BufferedReader(fReader);) {
			try {
				String line = null;
				// readLine strips each line terminator, so CRLF and LF input both come out joined
				// by "\n".
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} catch (IOException ioe) {
				throw EBExceiptionUtil.serviceException(
						ResManager.loadKDString("读取银行返回应答文件出错", "IOUtils_1", "ebg-aqap-banks-xtb-dc"), ioe);
			}
			// 去掉末尾多余的换行符
			if (sb.length() > 0) {
				// Drops the trailing newline added after the last line: lines "A" and "B" build
				// "A\nB\n", which becomes "A\nB". An empty file returns "".
				sb.delete(sb.length() - 1, sb.length());
			}
			return sb.toString();
		} catch (FileNotFoundException e) {
			throw EBExceiptionUtil.serviceException(
					ResManager.loadKDString("未找到银行返回应答文件", "IOUtils_2", "ebg-aqap-banks-xtb-dc"));
		} catch (IOException e) {
			throw EBExceiptionUtil.serviceException(e);
		}
	}

	/**
	 * 上传请求文件到目录
	 */
	public static void uploadFileFromLocal(String fileName, String fileText) {
		String dir = RequestContextUtils.getParameter().getBankParameter("file_dir");
		String filePath = dir + File.separator + fileName;
		log.info("要发送的文件路径：" + filePath);
		File file = FileCommonUtils.getFileByPath(dir, fileName);
		FileWriter fw = null;
		try {
			// FileWriter replaces any existing file and encodes with the platform default charset,
			// not the request charset used when reading.
			fw = new FileWriter(file);
			fw.write(fileText);
			fw.flush();
		} catch (IOException e) {
			log.error("往目录写入文件失败", e);
			throw EBExceiptionUtil.serviceException(e);
		} finally {
			if (null != fw) {
				try {
					// A failed close is ignored because the text was already flushed.
					fw.close();
				} catch (IOException e) {
				}
			}
		}

	}

	public static boolean isuploaded(String fileName) {

		String downloadDir = RequestContextUtils.getParameter().getBankParameter("file_dir");
		String dir = downloadDir;

		log.info("开始找文件：" + System.currentTimeMillis());

		File file = FileCommonUtils.getFileByPath(dir, fileName);

		return file.exists();

	}

	/**
	 * Polls every 3 seconds, at most 20 times, until the uploaded file is seen; a file still
	 * missing after that, or an interrupt, fails the request before it is sent to the bank.
	 */
	public static void waitForUpload(String fileName) {
		int waits = 0;
		while (!isuploaded(fileName)) {
			// The existence check runs before each sleep, so a file that never appears is checked
			// 21 times over about 60 seconds before failing.
			if (++waits > 20) {
				throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未找到上传的文件%s，付款未提交。", "IOUtils_5", "ebg-aqap-banks-xtb-dc", new Object[0]), fileName));
			}
			try {
				log.info("未找到文件，等待3秒...");
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see the interrupt.
				Thread.currentThread().interrupt();
				throw EBExceiptionUtil.serviceException(e);
			}
		}
	}

}
