/*
 * Imports a batch of uploaded electronic bank receipt files and records a per-file and per-record
 * outcome in the page cache. doTask reads the file list from dataJson, copies each temp file into
 * attachment storage, and reads it back. OFD files are parsed locally; other files go to the OCR
 * service. dealOcrResult turns each recognized record into a result bean, letting an extension
 * plugin replace it, filling a missing currency from the bank account, and pre-validating it
 * against accounts, currencies, existing receipts and org permission. Progress and the final
 * result list are written under the pageId cache.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileNameUtils;
import kd.sdk.tmc.bei.extpoint.receipt.IAfterReceiptRecognition;
import kd.tmc.bei.business.ocr.impl.OcrServiceImpl;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.constants.OcrReceiptBean;
import kd.tmc.bei.common.constants.ReceiptInfoBean;
import kd.tmc.bei.common.constants.ReceiptRecongnizeDetail;
import kd.tmc.bei.common.enums.LendingDirectionEnum;
import kd.tmc.bei.common.helper.OfdFileParseHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Runs once per import; the key fields are set in the constructor and all working state is local
 * to doTask, so each instance is separate.
 */
public class ElecReceiptImportTask implements Runnable {
    private static final Log logger = LogFactory.getLog(ElecReceiptImportTask.class);
    /**
     * Identifies the PageCache that receives the "progress" and "resultJson" entries.
     */
    private final String pageId;
    /**
     * JSON array of maps; each map is read for "name", "url" (a temp file cache key) and
     * "lastModified".
     */
    private final String dataJson;

    public ElecReceiptImportTask(String pageId, String dataJson) {
        this.pageId = pageId;
        this.dataJson = dataJson;
    }

    @Override
    public void run() {
        doTask();
    }

    /**
     * Processes files strictly in list order, and one file's failure never stops the loop.
     * Failures are caught at two levels: opening or uploading the temp file, and reading or
     * recognizing the uploaded copy. Either way a bean with status "F" is appended. Progress
     * reaches 100 only after the loop and after resultJson is written.
     */
    private void doTask() {
        PageCache pageCache = new PageCache(pageId);
        List<Object> attachmentData = JSON.parseObject(dataJson, List.class);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileService fs = FileServiceFactory.getAttachmentFileService();
        List<DealResultBean> results = new ArrayList(10);
        int progress = 0;
        int interval = 0;
        // getInterval divides by the count, so it is only called for a non-empty list.
        if (!attachmentData.isEmpty()) {
            interval = this.getInterval(attachmentData.size());
        }

        for (Object object : attachmentData) {
            Map<String, Object> attachmentMap = (Map) object;
            String fileName = (String) attachmentMap.get("name");
            DealResultBean result = new DealResultBean();
            // The same request id is stamped on every bean from this run, so all results of one
            // import can be correlated in the log.
            String requestId = RequestContext.get().getRequestId();
            result.setRequestId(requestId);
            result.setFileName(fileName);
            logger.info("ElecReceiptImportTask requestId: " + requestId + ",fileName: " + fileName);

            try {
                InputStream ins = tempFileCache.getInputStream((String) attachmentMap.get("url"));
                Throwable insError = null;

                try {
                    String lastModified = String.valueOf(attachmentMap.get("lastModified"));
                    String tenantId = RequestContext.get().getTenantId();
                    String accountId = RequestContext.get().getAccountId();
                    // A fresh global id per file keeps storage paths distinct even when two files
                    // share a name and lastModified value.
                    long uploadPkId = DBServiceHelper.genGlobalLongId();
                    String uploadPath = FileNameUtils.getAttachmentFileName(tenantId, accountId, uploadPkId, "importfile/" + lastModified + "/" + fileName);
                    FileItem fileItem = new FileItem(uploadPath, uploadPath, ins);
                    logger.info("uploadPath: " + uploadPath + ",uploadFileItem: " + fileItem);
                    // The returned URL, not uploadPath, is what later reads use and what the
                    // result reports as the file location.
                    String uploadUrl = fs.upload(fileItem);
                    logger.info("Upload successful. uploadUrl: " + uploadUrl);
                    result.setFileURL(uploadUrl);

                    try {
                        // Re-reads the stored copy rather than the temp stream, which the upload
                        // has already consumed.
                        InputStream insNew = fs.getInputStream(uploadUrl);
                        Throwable insNewError = null;

                        try {
                            OcrReceiptBean ocrReceiptBean;
                            // Only the two exact-case ".ofd" spellings take the local parser; a
                            // name like "a.Ofd" goes to OCR.
                            if (fileName.endsWith(".ofd") || fileName.endsWith(".OFD")) {
                                ocrReceiptBean = new OcrReceiptBean();
                                ReceiptInfoBean receiptInfoBean = OfdFileParseHelper.genReceiptOfdParseResult(uploadPath, fileName);
                                // Wraps the single parsed record into the same shape OCR returns,
                                // a data list of JSONObjects with error code "0", so dealOcrResult
                                // handles both paths alike.
                                ocrReceiptBean.setData(Collections.singletonList(JSON.parseObject(JSON.toJSONString(receiptInfoBean))));
                                ocrReceiptBean.setErrorCode("0");
                            } else {
                                OcrServiceImpl ocrService = new OcrServiceImpl();
                                ocrReceiptBean = ocrService.getReceiptDetail(insNew, uploadPath);
                            }

                            // dealOcrResult may append one bean per recognized record; the
                            // file-level bean is then appended after them.
                            this.dealOcrResult(ocrReceiptBean, result, results);
                            results.add(result);
                        } catch (Throwable t) {
                            insNewError = t;
                            throw t;
                        } finally {
                            // Closes insNew. If the body already threw, a failure on close is
                            // attached as suppressed so the original error still propagates.
                            if (insNew != null) {
                                if (insNewError != null) {
                                    try {
                                        insNew.close();
                                    } catch (Throwable closeError) {
                                        insNewError.addSuppressed(closeError);
                                    }
                                } else {
                                    insNew.close();
                                }
                            }

                        }
                    } catch (Exception parseException) {
                        result.setStatus("F");
                        result.setFailureReason(String.format(ResManager.loadKDString("电子回单文件解析异常：%s。", "ElecReceiptImportTask_1", "tmc-bei-formplugin", new Object[0]), parseException));
                        logger.error(ExceptionUtils.getExceptionStackTraceMessage(parseException));
                        results.add(result);
                        continue;
                    }

                    // keep the bar below 100 until every file has been handled
                    progress += interval;
                    // Example: with 1 file the interval is 100, which is capped to 99 here. The
                    // final 100 comes only at the end of doTask.
                    if (progress >= 100) {
                        progress = 99;
                    }

                    pageCache.put("progress", String.valueOf(progress));
                } catch (Throwable t) {
                    insError = t;
                    throw t;
                } finally {
                    // Closes the temp-file stream with the same suppressed-exception handling as
                    // insNew.
                    if (ins != null) {
                        if (insError != null) {
                            try {
                                ins.close();
                            } catch (Throwable closeError) {
                                insError.addSuppressed(closeError);
                            }
                        } else {
                            ins.close();
                        }
                    }

                }
            } catch (Exception uploadException) {
                result.setStatus("F");
                result.setFailureReason(ResManager.loadKDString("电子回单文件上传失败：%s。", "ElecReceiptImportTask_2", "tmc-bei-formplugin", new Object[]{uploadException}));
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(uploadException));
                results.add(result);
            }
        }

        // resultJson is only written when there is at least one bean, so an empty input list
        // leaves it unset while progress still goes to 100.
        if (!results.isEmpty()) {
            String resultJson = JSON.toJSONString(results);
            pageCache.put("resultJson", resultJson);
        }

        progress = 100;
        pageCache.put("progress", String.valueOf(progress));
    }

    /**
     * Rounds 100/count to two decimals and then truncates it. For example, 3 files give 33.33, so
     * 33; 7 files give 14.29, so 14. From 201 files upward the value is below 1 and truncates to
     * 0, so progress stays 0 until the final 100.
     */
    private int getInterval(int count) {
        BigDecimal interval = BigDecimal.valueOf(100.0).divide(new BigDecimal(count), 2, RoundingMode.HALF_UP);
        return interval.intValue();
    }

    /**
     * A non-empty error code other than "0" fails the whole file, using the service description as
     * the reason. Otherwise each data entry becomes its own bean that copies request id, file name
     * and URL from ocrResult. An empty or null data list marks ocrResult itself failed.
     */
    private void dealOcrResult(OcrReceiptBean ocrReceiptBean, DealResultBean ocrResult, List<DealResultBean> resultDataList) {
        String errorCode = ocrReceiptBean.getErrorCode();
        logger.info("recognizeDescription: " + ocrReceiptBean.getDescription());
        if (!EmptyUtil.isEmpty(errorCode) && !"0".equals(errorCode)) {
            ocrResult.setStatus("F");
            ocrResult.setFailureReason(ocrReceiptBean.getDescription());
            logger.error(ocrReceiptBean.getDescription());
        } else {
            List<Object> datas = ocrReceiptBean.getData();
            if (datas != null && !datas.isEmpty()) {
                for (Object data : datas) {
                    DealResultBean result = new DealResultBean();
                    result.setRequestId(ocrResult.getRequestId());
                    result.setFileName(ocrResult.getFileName());
                    result.setFileURL(ocrResult.getFileURL());
                    // Each entry must be a JSONObject, as produced by the OFD branch and expected
                    // from OCR; the cast throws otherwise and doTask's parse handler then fails
                    // the file.
                    ReceiptInfoBean receiptInfoBean = ((JSONObject) data).toJavaObject(ReceiptInfoBean.class);
                    logger.info("No." + (datas.indexOf(data) + 1) + " recognizeJsonObject: " + receiptInfoBean.toString() + " recegnizeDetail: " + receiptInfoBean.getRecongnizeDetail().toString());
                    // A record with a non-blank error text is failed alone; other records from the
                    // same file are still processed.
                    if (EmptyUtil.isNoEmpty(receiptInfoBean.getErrorInfo()) && !"".equals(receiptInfoBean.getErrorInfo().trim())) {
                        result.setStatus("F");
                        result.setFailureReason(receiptInfoBean.getErrorInfo());
                        logger.error(receiptInfoBean.getErrorInfo());
                        resultDataList.add(result);
                    } else {
                        ReceiptRecongnizeDetail recognizeDetail = receiptInfoBean.getRecongnizeDetail();
                        // Order matters: the extension may replace the detail first, then a
                        // missing currency is filled. The JSON stored in the bean and the
                        // validation both see the final object.
                        recognizeDetail = this.dealOcrResultExt(recognizeDetail);
                        this.ocrResultCurrencyProcess(recognizeDetail);
                        result.setJson(JSON.toJSONString(recognizeDetail));
                        // Status "S" means recognition succeeded. Whether the record is ready to
                        // import is reported separately through preStatus and preValidate.
                        result.setStatus("S");
                        if (this.receiptValidate(recognizeDetail, result)) {
                            result.setPreStatus("S");
                            logger.info(result.getFileName() + " recognize successful.");
                        }

                        resultDataList.add(result);
                    }
                }
            } else {
                ocrResult.setStatus("F");
                ocrResult.setFailureReason(ResManager.loadKDString("未成功解析：无电子回单记录，请检查。", "ElecReceiptImportTask_3", "tmc-bei-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Returns true only when every required field is present, the account exists, no matching
     * receipt exists and the user has permission. Field errors are concatenated so a maintainer
     * sees all of them at once, and they return before any database lookup.
     */
    private boolean receiptValidate(ReceiptRecongnizeDetail recognizeDetail, DealResultBean result) {
        // Thousands separators are stripped, so "1,234.50" parses as 1234.50. A missing amount
        // becomes 0, while a non-numeric string throws from here.
        BigDecimal amount = new BigDecimal(EmptyUtil.isEmpty(recognizeDetail.getFamount()) ? "0" : recognizeDetail.getFamount().replace(",", ""));
        String currencyCode = recognizeDetail.getFcurrency();
        String fpayeeAccount = recognizeDetail.getFpayeeAccount();
        String fpaymentAccount = recognizeDetail.getFpaymentAccount();
        String ftradeDate = (recognizeDetail.getFtradeDate() == null ? "" : recognizeDetail.getFtradeDate()).trim();
        String ftradeId = recognizeDetail.getFtradeId();
        String ftradeType = recognizeDetail.getFtradeType();
        // An incoming (IN) receipt is checked against the payee account. Any other or missing
        // direction uses the payment account.
        String bankAccountNumber = LendingDirectionEnum.IN.getDirect().equals(ftradeType) ? fpayeeAccount : fpaymentAccount;
        StringBuilder errorMessage = new StringBuilder();
        if (EmptyUtil.isEmpty(bankAccountNumber)) {
            errorMessage.append(LendingDirectionEnum.IN.getDirect().equals(ftradeType) ? ResManager.loadKDString("收款账户为空。", "ElecReceiptImportTask_4", "tmc-bei-formplugin", new Object[0]) : ResManager.loadKDString("付款账户为空。", "ElecReceiptImportTask_13", "tmc-bei-formplugin", new Object[0]));
        } else {
            result.setAccno(bankAccountNumber);
        }

        if (EmptyUtil.isEmpty(currencyCode)) {
            errorMessage.append(ResManager.loadKDString("币种为空。", "ElecReceiptImportTask_5", "tmc-bei-formplugin", new Object[0]));
        }

        if (EmptyUtil.isEmpty(amount)) {
            errorMessage.append(ResManager.loadKDString("金额为空。", "ElecReceiptImportTask_6", "tmc-bei-formplugin", new Object[0]));
        }

        if (EmptyUtil.isEmpty(ftradeType)) {
            errorMessage.append(ResManager.loadKDString("借贷标记为空。", "ElecReceiptImportTask_7", "tmc-bei-formplugin", new Object[0]));
        }

        if (EmptyUtil.isEmpty(ftradeDate)) {
            errorMessage.append(ResManager.loadKDString("交易日期为空。", "ElecReceiptImportTask_8", "tmc-bei-formplugin", new Object[0]));
        }

        // The parsed trade date is compared with the current time. A difference under two minutes,
        // as reported by DateUtils.getDiffMinute, is rejected with the invalid-date message.
        if (!EmptyUtil.isEmpty(ftradeDate)) {
            Date tradeDate = DateFormatUtil.FormatDate(ftradeDate);
            int diffMinute = DateUtils.getDiffMinute(tradeDate, new Date());
            if (diffMinute < 2) {
                errorMessage.append(ResManager.loadKDString("交易日期格式无效。", "ElecReceiptImportTask_9", "tmc-bei-formplugin", new Object[0]));
            }
        }

        if (EmptyUtil.isNoEmpty(errorMessage.toString())) {
            result.setPreStatus("F");
            result.setPreValidate(errorMessage.toString());
            return false;
        } else {
            // Exact match on the account number; a receipt whose account is not registered cannot
            // proceed.
            DynamicObject accountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company,bank", new QFilter[]{new QFilter("bankaccountnumber", "=", bankAccountNumber)});
            if (EmptyUtil.isEmpty(accountBank)) {
                result.setPreStatus("F");
                result.setPreValidate(ResManager.loadKDString("账号【%s】在银行账户中不存在，请先维护银行账户。", "ElecReceiptImportTask_10", "tmc-bei-formplugin", new Object[]{bankAccountNumber}));
                return false;
            } else {
                Object accountBankId = accountBank.getPkValue();
                // Matches the currency by code, or by name only among system currencies. If
                // nothing matches, the duplicate filter compares currency against null.
                DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{(new QFilter("number", "=", currencyCode)).or((new QFilter("name", "=", currencyCode)).and("issystem", "=", true))});
                boolean exists = false;
                logger.info("ftradeId: " + ftradeId + ",currency: " + currencyCode + ",accountBankId: " + accountBankId + ",amount: " + amount);
                // The filter starts from an always-true id condition so the conditions below can
                // be chained onto it. The same filter is reused to fetch the duplicate's receipt
                // number.
                QFilter filter = new QFilter("id", "!=", null);
                // The duplicate check only runs when the payment account is non-null, even for IN
                // receipts, which validate the payee account.
                if (accountBankId != null && fpaymentAccount != null) {
                    filter.and("currency", "=", EmptyUtil.isNoEmpty(currency) ? currency.get("id") : null);
                    filter.and("accountbank", "=", accountBankId);
                    filter.and("detailid", "=", EmptyUtil.isEmpty(ftradeId) ? null : ftradeId);
                    // The amount is compared against the credit column for incoming receipts and
                    // the debit column otherwise, matching how the direction was chosen above.
                    filter.and(LendingDirectionEnum.IN.getDirect().equals(ftradeType) ? "creditamount" : "debitamount", "=", amount);
                    filter.and("bizrefno", "=", recognizeDetail.getFtradeNumber());
                    exists = QueryServiceHelper.exists("bei_elecreceipt", filter.toArray());
                }

                logger.info("receipt exists: " + exists);
                // A duplicate sets preStatus "F" but does not return yet. The permission check
                // still runs and, when it fails, overwrites this message.
                if (exists) {
                    DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id, receiptno", filter.toArray());
                    String receiptNo = receipt.getString("receiptno");
                    result.setPreStatus("F");
                    result.setPreValidate(ResManager.loadKDString("存在疑似重复数据，电子回单号【%s】，请确认回单文件是否已经导入。", "ElecReceiptImportTask_11", "tmc-bei-formplugin", new Object[]{receiptNo}));
                }

                // The company is read straight from the loaded account, so the account record is
                // expected to carry a company.
                DynamicObject company = accountBank.getDynamicObject("company");
                Long companyId = (Long) company.getPkValue();
                logger.info("companyId: " + companyId);
                long userId = RequestContext.get().getCurrUserId();
                // Permission is checked for the user against the company of the account, using the
                // receipt entity and the permission item given here.
                boolean hasPermission = TmcOrgDataHelper.hasPermission(null, userId, companyId, "bei_elecreceipt", "47150e89000000ac");
                if (!hasPermission) {
                    result.setPreStatus("F");
                    result.setPreValidate(ResManager.loadKDString("当前登录用户没有该回单文件所属银行账户【%s】的组织权限，请授权后再导入。", "ElecReceiptImportTask_12", "tmc-bei-formplugin", new Object[]{bankAccountNumber}));
                    return false;
                } else {
                    return !exists;
                }
            }
        }
    }

    // lets an extension plugin replace the recognition result with its own JSON
    private ReceiptRecongnizeDetail dealOcrResultExt(ReceiptRecongnizeDetail recognizeDetail) {
        PluginProxy<IAfterReceiptRecognition> pluginProxy = PluginProxy.create(IAfterReceiptRecognition.class, "kd.sdk.tmc.bei.extpoint.receipt.IAfterReceiptRecognition.fillRecognitionResult");
        String recognizeDetailJson = SerializationUtils.toJsonString(recognizeDetail);
        // callReplace collects the output of the registered extensions; only the first non-empty
        // string is used.
        List<String> resultList = pluginProxy.callReplace((ext) -> {
            return ext.fillRecognitionResult(recognizeDetailJson);
        });
        if (resultList != null && !resultList.isEmpty() && EmptyUtil.isNoEmpty(resultList.get(0))) {
            String resultJson = resultList.get(0);
            logger.info("电子回单识别 -- 二开处理识别结果序列化对象:" + resultJson);

            // Malformed JSON from an extension is logged and ignored, so the original recognition
            // result is kept.
            try {
                recognizeDetail = SerializationUtils.fromJsonString(resultJson, ReceiptRecongnizeDetail.class);
            } catch (Exception e) {
                logger.warn("电子回单识别 -- 二开处理识别结果反序列化异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        return recognizeDetail;
    }

    /**
     * Fills the currency only when it is missing and the direction is known, using the account on
     * the side chosen by direction. A single configured currency is used directly. With several,
     * the account's default currency is used if set, otherwise the field stays empty and
     * validation reports it.
     */
    private void ocrResultCurrencyProcess(ReceiptRecongnizeDetail recognizeDetail) {
        String fcurrency = recognizeDetail.getFcurrency();
        String ftradeType = recognizeDetail.getFtradeType();
        if (EmptyUtil.isEmpty(fcurrency) && EmptyUtil.isNoEmpty(ftradeType)) {
            String bankAcctNum;
            if (LendingDirectionEnum.IN.getDirect().equals(ftradeType)) {
                bankAcctNum = recognizeDetail.getFpayeeAccount();
            } else {
                bankAcctNum = recognizeDetail.getFpaymentAccount();
            }

            // Uses the cached loader; an unknown account leaves the detail unchanged, and
            // receiptValidate later reports the missing account.
            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", new QFilter[]{new QFilter("bankaccountnumber", "=", bankAcctNum)});
            if (EmptyUtil.isEmpty(acct)) {
                return;
            }

            DynamicObjectCollection currency = acct.getDynamicObjectCollection("currency");
            if (currency != null && !currency.isEmpty()) {
                if (currency.size() == 1) {
                    String currencyNum = currency.get(0).getString("fbasedataid.number");
                    recognizeDetail.setFcurrency(currencyNum);
                } else {
                    DynamicObject defaultCurrency = acct.getDynamicObject("defaultcurrency");
                    if (EmptyUtil.isNoEmpty(defaultCurrency)) {
                        recognizeDetail.setFcurrency(defaultCurrency.getString("number"));
                    }
                }
            }
        }

    }
}
