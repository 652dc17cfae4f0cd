/*
 * Frames, sends and receives messages to the HSB front-end machine over a plain TCP socket.
 * getHSBFileContent builds a request: a two-character flag, the content, and a 10-digit
 * zero-padded GBK byte length in front. getSocket opens a connection using parameters read from
 * the request context. sendAndRevMsg writes a string, reads a 10-byte length header and then that
 * many body bytes, and returns header plus body. closeSocket releases the socket. getCTReturnState
 * and getCTReturnContent split a reply at fixed character offsets.
 */
package kd.ebg.aqap.banks.hsb.dc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.services.usekeyword.UseKeyWordService;

public class HSBUtils
{
    public static final String SERIAL_NO = "serial_no";

	/**
	 * Counts bytes, not characters: "ok" gives 2 and two Chinese characters give 4. A null
	 * argument throws NullPointerException, which is not caught here.
	 */
	public static int getStringAbusolteLength(String str) throws EBServiceException
	{
		int length = 0;

		try
		{
			length = str.getBytes("GBK").length;
			return length;
		}
		catch (UnsupportedEncodingException e)
		{
			throw EBExceiptionUtil.serviceException(e);
		}
	}
	
	/**
	 * Example: content "abc" with isEncy false gives temp "00abc". That is 5 GBK bytes, so the
	 * header is "0000000005" and the result is "000000000500abc".
	 */
	public static String getHSBFileContent(String content, boolean isEncy)
			throws EBServiceException
	{
		String temp = null;
		
		if (isEncy)
		{
			temp = "10" + content;
		}
		else
		{
			temp = "00" + content;
		}
		
		String headerLengthString = getStringAbusolteLength(temp) + "";
		
		int headerLength = headerLengthString.length();
		
		// One '0' is prepended for each missing digit up to 10. A length that already has 10 or
		// more digits is left unpadded.
		if (headerLength < 10)
		{
			for (int i = 0 ; i < 10 - headerLength ; i++)
			{
				headerLengthString = '0' + headerLengthString;
			}
		}
		
		return headerLengthString + temp;
	}

    /**
     * Compares characters 12 and 13 (zero-based) with "ok", ignoring case, and returns false for
     * null. A non-null reply shorter than 14 characters throws StringIndexOutOfBoundsException.
     * For "000000000400ok" the compared substring is "ok", so the result is true.
     */
    public static boolean getCTReturnState(String respStr)
    {
		boolean flag = false;

		String temp = null != respStr ? respStr.substring(12,14) : null;

		if (null != respStr && "ok".equalsIgnoreCase(temp))
		{
			flag = true;
		}

		return flag;
    }
	
	/**
	 * Returns everything from offset 14 on, the part after the 10-digit header and the two status
	 * characters; null throws NullPointerException.
	 */
	public static String getCTReturnContent(String respStr)
	{
		return respStr.substring(14);
	}
	
	/**
	 * Read timeout is the timeout value times 60000 ms. If creation fails, the exception built
	 * here is thrown.
	 */
	public static Socket getSocket() throws EBServiceException
	{
		String ip = RequestContextUtils.getBankParameterValue("ip");
		String port = RequestContextUtils.getBankParameterValue("filePort");
		String timeOutStr = RequestContextUtils.getBankParameterValue("timeout");
		Socket socket = null;

		try
		{
			// A missing or non-numeric port or timeout makes parseInt throw, and that is wrapped
			// in the same service exception as a failed connection.
			socket = new Socket(ip, Integer.parseInt(port));
			// Disables Nagle buffering, so a small framed request is sent at once instead of being
			// held back.
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(Integer.parseInt(timeOutStr) * 1000 * 60);
		}
		catch (Exception e)
		{
			throw EBExceiptionUtil.serviceException(ResManager.loadKDString("创建socket连接异常。"
					, "HSBUtils_0","ebg-aqap-banks-hsb-dc"), e);
		}

		return socket;
	}
	
	/**
	 * Sends content exactly as given, encoded with the charset parameter, so the caller supplies
	 * an already framed message, for example from getHSBFileContent. Returns null if the stream
	 * ends before any header byte arrives.
	 */
	public static String sendAndRevMsg(Socket socket, String content) throws EBServiceException
	{
		int length;
		String encode = RequestContextUtils.getBankParameterValue("charset");
		StringBuilder buffer = new StringBuilder();

		try
		{
			OutputStream out = socket.getOutputStream();
			out.write(content.getBytes(encode));
			out.flush();

			InputStream in = socket.getInputStream();

			byte[] contentByte = new byte[1024];
			length = 0;

            // A single read may return fewer than 10 bytes, so reading continues until the
            // header is complete.
            length = in.read(contentByte, 0, 10);

            if (-1 == length)
            {
            	return null;
            }

            while (length < 10)
            {
                int n = in.read(contentByte, length, 10 - length);
                if (-1 == n)
                {
                    break;
                }
                length += n;
            }

            String headerString = new String(contentByte, 0, 10, encode);
            buffer.append(headerString);

            // If the stream ends partway through the header, the unread header bytes are still
            // zero. Parsing then fails, and the error surfaces as the service exception below.
            Integer exactLength = Integer.parseInt(headerString);

            for (int i = 0 ; i < 10 ; i++)
                System.out.print(contentByte[i]);

            length = 0;
            // The loop counts bytes and the body is decoded once at the end, so a multibyte GBK
            // character split across two reads stays intact.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (length < exactLength.intValue()) 
            {
                int count;

                if (-1 != (count = in.read(contentByte, 0, 1024))) 
                {
                    length += count;

                    for (int i = 0; i < count; i++)
                    	System.out.print(contentByte[i]);

                    System.out.println();
                    body.write(contentByte, 0, count);
                }
                else
                {
                    // stream closed before the announced length arrived
                    break;
                }
            }
            buffer.append(new String(body.toByteArray(), encode));
		}
		catch (Exception e)
		{
			// The service exception is thrown, so no partial buffer is returned after a failure.
			throw EBExceiptionUtil.serviceException(ResManager.loadKDString("socket通讯发生异常。"
					, "HSBUtils_1","ebg-aqap-banks-hsb-dc"), e);
		}

		return buffer.toString();
	}

	/**
	 * Same framing and reading as the two-argument version, except that each received header and
	 * body byte is written to the given logger as its own info entry instead of to standard
	 * output.
	 */
	public static String sendAndRevMsg(Socket socket, String content,EBGLogger logger) throws EBServiceException
	{
		int length;
		String encode = RequestContextUtils.getBankParameterValue("charset");
		StringBuilder buffer = new StringBuilder();

		try
		{
			OutputStream out = socket.getOutputStream();
			out.write(content.getBytes(encode));
			out.flush();

			InputStream in = socket.getInputStream();

			byte[] contentByte = new byte[1024];
			length = 0;

			length = in.read(contentByte, 0, 10);

			if (-1 == length)
			{
				return null;
			}

			while (length < 10)
			{
				int n = in.read(contentByte, length, 10 - length);
				if (-1 == n)
				{
					break;
				}
				length += n;
			}

			String headerString = new String(contentByte, 0, 10, encode);
			buffer.append(headerString);

			Integer exactLength = Integer.parseInt(headerString);

			for (int i = 0 ; i < 10 ; i++){
				logger.info("读取到的字节为："+contentByte[i]);
			}


			length = 0;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (length < exactLength.intValue())
			{
				int count;

				if (-1 != (count = in.read(contentByte, 0, 1024)))
				{
					length += count;

					for (int i = 0; i < count; i++){
						logger.info("读取到的字节为："+contentByte[i]);
					}

					body.write(contentByte, 0, count);
				}
				else
				{
					// stream closed before the announced length arrived
					break;
				}
			}
			buffer.append(new String(body.toByteArray(), encode));
		}
		catch (Exception e)
		{
			throw EBExceiptionUtil.serviceException(ResManager.loadKDString("socket通讯发生异常。"
					, "HSBUtils_1","ebg-aqap-banks-hsb-dc"), e);
		}

		return buffer.toString();
	}

	/**
	 * A null socket is ignored, and an IOException on close is logged instead of thrown, so
	 * calling this during cleanup does not replace an earlier exception.
	 */
	public static void closeSocket(Socket socket, EBGLogger logger)
	{
		try
		{
			if (null != socket)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
			logger.error("关闭socket异常。", e);
		}
	}

	/**
	 * Passes "11020172" as the default code to UseKeyWordService.getUseByKey. It also passes the
	 * customer ID from EBContext, interface "300002" (the salary interface named in
	 * BankBusinessConfig) and version "HSB_DC", and returns whatever the lookup gives.
	 */
	public static String getHsbUseCode(String useCn){
		String useCode=null;
		if(null==useCode){
			useCode="11020172";
		}
		String customId = EBContext.getContext().getCustomID();
		String interfaceName="300002";
		String bankVersion="HSB_DC";
		useCode = UseKeyWordService.getUseByKey(customId,useCn,interfaceName, useCode, bankVersion);
		return useCode;
	}

	/**
	 * Frames a sample reply without using the result, then prints true because characters 12 and
	 * 13 of "000000000400ok" are "ok".
	 */
	public static void main(String[] args) throws EBServiceException {

		String respStr = "000000000400ok";
		getHSBFileContent(respStr, false);
		System.out.println(getCTReturnState(respStr));
	}
}
