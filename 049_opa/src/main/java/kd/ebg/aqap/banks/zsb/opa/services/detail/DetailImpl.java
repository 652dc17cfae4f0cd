/*
 * Fetches account transaction details for a date range through the bank SDK, with the current-day
 * and history queries sharing the same code. processDetail holds the SdkInit class lock, sends the
 * query with the account and dates, serialises the reply to JSON and hands it to parse. parse
 * checks the result code, waits a configured time, and downloads the detail file named in the
 * reply. It then saves that file under the working directory and reads it back as comma-separated
 * lines, building one DetailInfo for each line with more than ten fields. A receipt number is
 * derived from each line's date, serial number, flag and amount, and a counter keeps it unique
 * within one call.
 */
package kd.ebg.aqap.banks.zsb.opa.services.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;
import com.czb.sap.sdk.inf.DownloadFileIn;
import com.czb.sap.sdk.inf.DownloadFileOut;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.ZsbOpaMetaDataImpl;
import kd.ebg.aqap.banks.zsb.opa.services.utils.SdkInit;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.FileCommonUtils;

/**
 * 交易明细（当日及历史）
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail
{
    private EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // detail and hisDetail both route here, so the bank gets the same message for today and
        // for past ranges, and only the request dates differ.
        return processDetail(request);
    }

    private EBBankDetailResponse processDetail(BankDetailRequest request) {
        // The lock covers setup, the query and parse, including the wait and the file download, so
        // another detail or balance call in this JVM waits until the whole file has been read.
        synchronized (SdkInit.class) {
            SdkInit.init();
            ApiHeader header = new ApiHeader();
            header.setMsgtype("yqwfw_qryAccountingDetails");
            header.setTraceno(Sequence.genSequence());
            // The body carries startDate and endDate as eight-digit yyyyMMdd strings plus accNo.
            Map<String, Object> body = new HashMap<>(5);
            // 开始日期
            body.put("startDate", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            //结束日期
            body.put("endDate", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            body.put("accNo", request.getAcnt().getAccNo());

            logger.info("浙商sdk明细请求流水号:{}", header.getTraceno());
            logger.info("浙商sdk明细请求参数:{}", body);
            // rsp stays empty only when invoke fails, and that path throws, so parse always
            // receives the serialised reply.
            String rsp = "";
            try {
                ApiRspData data = ServiceBean.getService().invoke(header, body);
                rsp = JSON.toJSONString(data);
            } catch (Exception e) {
                logger.error("调用银行SDK失败", e);
                // Any SDK error is logged and rethrown as a service exception, and parse is not
                // reached.
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("调用银行SDK失败","DetailImpl_0","ebg-aqap-banks-zsb-opa",new Object[0]),e);
            }
            logger.info("浙商明细请求返回报文：" + rsp);
            return parse(request, rsp);
        }
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return processDetail(request);
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest detailRequest, String rspStr) {
        JSONObject root = JSONObject.parseObject(rspStr);
        String statusCode = root.getString("resultcode");
        String statusDesc = root.getString("resultdesc");
        //10011 时返回空明细
        if ("10011".equalsIgnoreCase(statusCode)) {
            return new EBBankDetailResponse(Lists.newArrayList());
        }
        // Any code other than 000000 or 10011 fails the query with the bank's code and
        // description.
        if (!"000000".equalsIgnoreCase(statusCode)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败,银行返回错误码:%1$s 错误信息:%2$s","DetailImpl_7","ebg-aqap-banks-zsb-opa",new Object[0]),statusCode,statusDesc));
        }
        JSONObject jsonBody = root.getJSONObject("body");
        // detailFileName is a file id passed to downloadFile, not the details themselves; an empty
        // id stops the query before any download.
        String field = jsonBody.getString("detailFileName");
        if (StringUtils.isEmpty(field)) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("银行返回的账务明细文件标识为空 ","DetailImpl_3","ebg-aqap-banks-zsb-opa",new Object[0])
            );
        }
        // in and bufr are declared outside the try so finally can close them. countMap lives only
        // for this call, so receipt suffixes restart with each query.
        List<DetailInfo> list = new ArrayList<>(10);
        InputStreamReader in = null;
        BufferedReader bufr = null;
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        try {
            // The pause before the download lasts as long as getWaiting4DataTime returns, in
            // milliseconds.
            Thread.sleep(getWaiting4DataTime());
            DownloadFileIn downFile = new DownloadFileIn();
            downFile.setTraceno(Sequence.genSequence());
            //获取明细返回文件名
            downFile.setFileid(field);
            DownloadFileOut downOut = ServiceBean.getService().downloadFile(downFile);
            // The whole downloaded body is logged, decoded as UTF-8.
            logger.info("文件内容："+new String(downOut.getBody(),"UTF-8"));
            String storageRootPath = System.getProperty("user.dir");
            // Files go under the working directory in zsb_opa and then the current custom id, and
            // each file is named with a new sequence number.
            String savePath = storageRootPath + File.separator + "zsb_opa" + File.separator + EBContext.getContext().getCustomID();
            File filePath = FileCommonUtils.getFileByPath(savePath);
            // Missing directories, including the custom-id level, are created before the file.
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            String name = filePath + File.separator + Sequence.genSequence();
            File file =FileCommonUtils.getFileByPath(name);
            if (!file.exists()) {
                boolean newFile = file.createNewFile();
                logger.info("保存文件：{}", newFile);
            }
            // The bytes are written in full and then the same file is reopened for reading.
            // FileOutputStream does not buffer, so the content is already in the file when reading
            // starts.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(downOut.getBody(), 0, downOut.getBody().length);
                BankAcnt acnt = detailRequest.getAcnt();
                in = new InputStreamReader(new FileInputStream(file), "UTF-8");
                bufr = new BufferedReader(in);
                String str;
                while ((str = bufr.readLine()) != null) {
                    // Lines are split on plain commas and each used field has its double quotes
                    // stripped. Positions used: 2 balance, 3 opposite account, 4 opposite name, 6
                    // opposite bank, 7 debit/credit flag, 8 currency, 9 amount, 10 serial number,
                    // 11 date, 12 time, 14 summary.
                    String[] strs = str.split(",");
                    // Lines with ten or fewer fields, such as a blank line, are skipped without
                    // error.
                    if (strs.length > 10) {
                        DetailInfo info = new DetailInfo();
                        info.setAccNo(acnt.getAccNo());
                        info.setAccName(acnt.getAccName());
                        info.setBankName(acnt.getBankName());
                        //交易货币  币种
                        info.setCurrency(strs[8].replaceAll("\"", ""));
                        //交易余额
                        info.setBalance(new BigDecimal(strs[2].replaceAll("\"", "")));
                        //对方账号
                        info.setOppAccNo(strs[3].replaceAll("\"", ""));
                        //对方户名
                        info.setOppAccName(strs[4].replaceAll("\"", ""));
                        //对方行名
                        info.setOppBankName(strs[6].replaceAll("\"", ""));
                        //借贷标识
                        String flag = strs[7].replaceAll("\"", "");
                        BigDecimal amt = new BigDecimal(strs[9].replaceAll("\"", ""));
                        //交易金额
                        if ("1".equals(flag)) {
                            info.setDebitAmount(amt);
                            info.setCreditAmount(BigDecimal.ZERO);
                        } else {
                            info.setDebitAmount(BigDecimal.ZERO);
                            info.setCreditAmount(amt);
                        }
                        //交易日期
                        String date = strs[11].replaceAll("\"", "");
                        //交易时间
                        String time = strs[12].replaceAll("\"", "");
                        try {
                            // An empty date or time fails the whole query, not just this line.
                            if (StringUtils.isEmpty(date) || StringUtils.isEmpty(time)) {
                                //交易时间不能为空
                                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("明细查询失败,原因：银行返回的交易时间为空.", "DetailImpl_4","ebg-aqap-banks-zsb-opa",new Object[0]));
                            }
                            info.setTransDate(LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd")));
                            // Date and time are joined before parsing, so the time must be exactly
                            // six digits, HHmmss; a time of 093015 becomes 09:30:15 on that day.
                            info.setTransTime(LocalDateTime.parse(date + time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                        } catch (Exception e) {
                            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString( "明细查询失败,原因：交易时间格式化异常.%1$s","DetailImpl_8","ebg-aqap-banks-zsb-opa",new Object[0]),e.getMessage()),e);
                        }
                        // The JSON holds transDate, serialNo, cdFlag and amount. The same string
                        // is stored on the detail and handed to MatchRule to derive the receipt
                        // number, so it must be built first.
                        JSONObject jsonObject = new JSONObject();
                        String serialNo = strs[10].replaceAll("\"", "");
                        jsonObject.put("transDate", date);
                        jsonObject.put("serialNo", serialNo);
                        jsonObject.put("cdFlag", strs[7].replaceAll("\"", ""));
                        jsonObject.put("amount", strs[9].replaceAll("\"", ""));
                        String jsonStr = jsonObject.toJSONString();
                        info.setJsonMap(jsonStr);
                        info.setBankDetailNo(serialNo);
                        String transDateStr = LocalDateUtil.formatDate(info.getTransDate());
                        String receiptNo = MatchRule.getInstance()
                                .getReceiptNo(detailRequest.getAcnt().getAccNo(), transDateStr, jsonStr);
                        //回单唯一 后四位
                        if (countMap.containsKey(receiptNo)) {
                            int count = countMap.get(receiptNo) + 1;
                            countMap.put(receiptNo,count);
                            receiptNo = receiptNo+"-"+String.format("%04d",count);
                        }else {
                            countMap.put(receiptNo,0);
                        }
                        info.setReceiptNo(receiptNo);
                        //摘要
                        info.setExplanation(strs[14].replaceAll("\"", ""));
                        list.add(info);
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("查询交易明细异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("浙商查询交易明细异常","DetailImpl_6","ebg-aqap-banks-zsb-opa",new Object[0]),e);
        } finally {
            // The buffered reader is closed before the stream under it, and close errors are
            // ignored because the result or the thrown exception is already settled.
            try {
                if (bufr != null) bufr.close();
            } catch (IOException ignore) {
            }
            try {
                if (in != null) in.close();
            } catch (IOException ignore) {
            }
        }
        // The list keeps the qualifying lines in file order.
        return new EBBankDetailResponse(list);
    }
    private static long getWaiting4DataTime() {
        // The waiting4Data bank parameter is read as milliseconds, and a missing or non-numeric
        // value falls back to 500.
        String value = RequestContextUtils.getBankParameterValue(ZsbOpaMetaDataImpl.waiting4Data);
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 500L;
        }
    }
    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The business code is the same message type that processDetail sends.
        return "yqwfw_qryAccountingDetails";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
