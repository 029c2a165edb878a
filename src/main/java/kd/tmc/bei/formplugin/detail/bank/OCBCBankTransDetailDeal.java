/*
 * Turns the OCR result of a bank statement into one new bei_transdetail_file_rec record with one
 * entry row per transaction, then checks it and saves it. ToDeal walks data, then pages, then
 * tables, then rows of cells. Pages whose table header mentions "Daily Statement of Account"
 * supply the account, the currency and the statement's own count and totals. Pages with no header
 * and no ends supply transaction rows. The current entry row, the currency and the running debit
 * and credit totals are shared across that walk, and LeadInCheck compares the totals with the
 * statement's figures before the save.
 */
package kd.tmc.bei.formplugin.detail.bank;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.bei.common.bean.TransDetailCellBean;
import kd.tmc.bei.common.bean.TransDetailDataBean;
import kd.tmc.bei.common.bean.TransDetailPageBean;
import kd.tmc.bei.common.bean.TransDetailTableBean;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OCBCBankTransDetailDeal implements IBankTransDetailDeal{

    private static final Log logger = LogFactory.getLog(OCBCBankTransDetailDeal.class);

    /**
     * Problems are reported through dealResult as status "F" plus failure reasons rather than by
     * throwing, and the record is still saved when the status is "F".
     */
    @Override
    public void ToDeal(OcrTransDetailBean ocrTransDetailBean, DealResultBean dealResult) {
        logger.info("匹配到华侨银行，开始解析-------------------");
        long startTime = System.nanoTime();
        DynamicObject fileResult = BusinessDataServiceHelper.newDynamicObject("bei_transdetail_file_rec");
        fileResult.set("requestid",  ocrTransDetailBean.getRequestId());
        fileResult.set("billstatus", BillStatusEnum.SAVE.getValue());
        BigDecimal debitAmountTotal = BigDecimal.ZERO;
        BigDecimal creditAmountTotal = BigDecimal.ZERO;
        // One entry row is opened before any cell is read, and each balance cell closes it and
        // opens the next, so there is always one trailing row that may be empty.
        DynamicObject transDetail = fileResult.getDynamicObjectCollection("entryentity").addNew();
        // Filled from the account table and copied into each entry row at its date cell, so rows
        // read before the account table is reached keep a null currency.
        DynamicObject currency = null;
        //账号是否已找到
        boolean isFoundAccount = false;
        //匹配交易明细，表格数据封装到bean
        for (Object data : ocrTransDetailBean.getData()) {
            TransDetailDataBean transDetailBean = ((JSONObject) data).toJavaObject(TransDetailDataBean.class);
            List<Object> pageDatas = transDetailBean.getPageData();
            for (Object pageData : pageDatas) {
                TransDetailPageBean pageDataBean = ((JSONObject) pageData).toJavaObject(TransDetailPageBean.class);
                List<Object> tableDatas = pageDataBean.getTableData();
                for(Object tableData : tableDatas){
                    TransDetailTableBean tableDataBean = ((JSONObject)tableData).toJavaObject(TransDetailTableBean.class);
                    List<List<Object>> cells = tableDataBean.getCell();
                    // Each cell element must be a JSONObject for this array copy to succeed.
                    JSONObject[][] res = new JSONObject[cells.size()][];
                    for (int i = 0; i < res.length; i++) {
                        res[i] = cells.get(i).toArray(new JSONObject[cells.get(i).size()]);
                    }
                    //行
                    for(JSONObject[] re : res){
                        //字段
                        for(int j = 0; j<re.length; j++){
                            TransDetailCellBean cellBean = re[j].toJavaObject(TransDetailCellBean.class);
                            //判断是否为账户信息所在表格
                            if(pageDataBean.getTableHeader().contains("Daily Statement of Account")){
                                if(isFoundAccount) {
                                    break;
                                }
                                // The cell text is split into lines, and the label must match
                                // exactly, including its surrounding spaces. The following line
                                // holds "number - code", so "123456 - USD" yields "123456" and
                                // "USD".
                                List<String> split = Arrays.asList(cellBean.getText().split("\n"));
                                int index = split.indexOf(" Account Number  ");
                                if (index != -1) {
                                    isFoundAccount = true;
                                    String[] accountNumber = split.get(index + 1).split(" - ");
                                    DynamicObject accountBank = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks",new QFilter[]{
                                            new QFilter("bankaccountnumber", "=", accountNumber[0])});
                                    //账户存在则赋值，否则记录失败原因
                                    if(EmptyUtil.isNoEmpty(accountBank)){
                                        fileResult.set("accountbank", accountBank);
                                    }else {
                                        dealResult.setStatus("F");
                                        dealResult.addFailureReason(getNotFoundAccountMessage(accountNumber[0]));
                                    }
                                    currency = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id,number", new QFilter[]{
                                            new QFilter("number", "=", accountNumber[1])});
                                    if(EmptyUtil.isEmpty(currency)){
                                        dealResult.setStatus("F");
                                        dealResult.addFailureReason(getNotFoundCurrencyMessage(accountNumber[1]));
                                    }
                                    // The count adds the number one line after " Debits" to the
                                    // number one line after " Credits". Each total is read three
                                    // lines after its label with commas removed, so lines "
                                    // Debits", "5", x, "1,200.50" give 5 toward the count and
                                    // 1200.50 as the debit total.
                                    fileResult.set("count", (Long.parseLong(split.get(split.indexOf(" Debits")+1))
                                            + Long.parseLong(split.get(split.indexOf(" Credits")+1))));
                                    fileResult.set("debitamounttotal", new BigDecimal(split.get(split.indexOf(" Debits")+3).replace(",", "")));
                                    fileResult.set("creditamounttotal", new BigDecimal(split.get(split.indexOf(" Credits")+3).replace(",", "")));
                                }
                                // Skipping the switch keeps account-table cells from being read as
                                // transaction columns.
                                continue;
                            }
                            //解析交易明细
                            if(!EmptyUtil.isEmpty(pageDataBean.getTableEnds()) || !EmptyUtil.isEmpty(pageDataBean.getTableHeader())){
                                continue;
                            }
                            // Cells are read by column position: 0 is the date, 3 the debit, 4 the
                            // credit and 5 the balance. Every other column is ignored.
                            switch (j){
                                //解析银行流水上的交易日期，交易日期即银行流水中的交易时间
                                case 0:
                                    // A date is taken only while the current row has none, so
                                    // later lines of the same entry cannot overwrite it before the
                                    // balance closes the row.
                                    if(EmptyUtil.isNoEmpty(transDetail) && EmptyUtil.isEmpty(transDetail.getDate("bizdate"))) {
                                        if (EmptyUtil.isNoEmpty(cellBean.getText())) {
                                            transDetail.set("currency", currency);
                                            // The pattern expects a two-digit day, an English
                                            // month abbreviation and a four-digit year.
                                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                                            Date transDate = null;
                                            try {
                                                transDate = sdf.parse(cellBean.getText());
                                            } catch (ParseException e) {
                                                dealResult.setStatus("F");
                                                dealResult.addFailureReason(getBizDateParseMessage(cellBean.getText()));
                                                logger.error("交易日期转换异常：" + e.getMessage());
                                            }
                                            transDetail.set("bizdate", transDate);
                                        }
                                    }
                                    break;
                                //解析借方金额
                                case 3:
                                    if(EmptyUtil.isNoEmpty(transDetail) && EmptyUtil.isNoEmpty(cellBean.getText())){
                                        // Commas are removed before parsing, so "1,200.50" becomes
                                        // 1200.50, which is also added to the running debit total
                                        // that LeadInCheck checks.
                                        BigDecimal debitAmount = new BigDecimal(cellBean.getText().replace(",", ""));
                                        transDetail.set("debitamount",  debitAmount);
                                        debitAmountTotal = debitAmountTotal.add(debitAmount);
                                    }
                                    break;
                                //解析贷方金额
                                case 4:
                                    if(EmptyUtil.isNoEmpty(transDetail) && EmptyUtil.isNoEmpty(cellBean.getText())){
                                        BigDecimal creditAmount = new BigDecimal(cellBean.getText().replace(",", ""));
                                        transDetail.set("creditamount", creditAmount);
                                        creditAmountTotal = creditAmountTotal.add(creditAmount);
                                    }
                                    break;
                                //交易后余额
                                case 5:
                                    if(EmptyUtil.isNoEmpty(transDetail) && EmptyUtil.isNoEmpty(cellBean.getText())){
                                        transDetail.set("transbalance", new BigDecimal(cellBean.getText().replace(",", "")));
                                        // The balance is treated as the last column of a
                                        // transaction, so setting it ends the row and starts a
                                        // fresh empty one.
                                        transDetail = fileResult.getDynamicObjectCollection("entryentity").addNew();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // No account table was recognised in any page, so the failure message is built with an
        // empty account number.
        if (!isFoundAccount) {
            dealResult.setStatus("F");
            dealResult.addFailureReason(getNotFoundAccountMessage(""));
        }
        fileResult.set("currencytotal", currency);
        //如果最后一行为空行，则删除
        if(EmptyUtil.isEmpty(transDetail.getBigDecimal("transbalance"))) {
            fileResult.getDynamicObjectCollection("entryentity")
                    .remove(fileResult.getDynamicObjectCollection("entryentity").size() -1);
        }
        //导入校验
        LeadInCheck(fileResult, dealResult, debitAmountTotal, creditAmountTotal);
        //保存结果
        SaveServiceHelper.save(new DynamicObject[]{fileResult});
        // Nanoseconds are divided down to milliseconds for the log line.
        long time = (System.nanoTime() - startTime) / 1000 / 1000;
        logger.info(">>>识别结果解析结束，耗时：" + time + "ms");
    }

    /**
     * Builds a pre-validation text for dealResult and the record: it is "not checked" when the
     * result has already failed, otherwise it collects one line per failed check.
     */
    private void LeadInCheck(DynamicObject fileResult, DealResultBean dealResult, BigDecimal debitAmountTotal, BigDecimal creditAmountTotal) {
        if("F".equals(dealResult.getStatus())){
            dealResult.setPreValidate(ResManager.loadKDString("未检验",
                    "LeadInCheck_5", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        StringBuilder prevalidate = new StringBuilder();
        int count = fileResult.getInt("count");
        DynamicObjectCollection transDetails = fileResult.getDynamicObjectCollection("entryentity");
        //识别总行数与实际不相同
        if(count != 0 && (count != transDetails.size())){
            prevalidate.append(ResManager.loadKDString("校验不通过，识别总行数不一致。", "LeadInCheck_0", "tmc-bei-formplugin", new Object[0])).append("\n");
        }
        //借方总金额
        if(debitAmountTotal.compareTo(fileResult.getBigDecimal("debitamounttotal")) != 0){
            prevalidate.append(ResManager.loadKDString("校验不通过，借方明细汇总金额与借方总金额不一致。", "LeadInCheck_1",
                    "tmc-bei-formplugin", new Object[0])).append("\n");
        }
        //贷方总金额
        if(creditAmountTotal.compareTo(fileResult.getBigDecimal("creditamounttotal")) != 0) {
            prevalidate.append(ResManager.loadKDString("校验不通过，贷方明细汇总金额与贷方总金额不一致。", "LeadInCheck_2",
                    "tmc-bei-formplugin", new Object[0])).append("\n");
        }
        //校验是否存在重复的流水记录
        Object accountBankId = fileResult.getDynamicObject("accountbank").getPkValue();
        // Each remaining row is looked up in bei_transdetail by account, date, currency, balance,
        // debit, credit and description, and the first match ends the loop with a single duplicate
        // message.
        for(DynamicObject transDetail : transDetails){
            QFilter qFilter = new QFilter("accountbank", "=", accountBankId);
            qFilter.and("bizdate", "=", transDetail.getDate("bizdate"));
            qFilter.and("currency", "=", transDetail.getDynamicObject("currency").getPkValue());
            qFilter.and("transbalance", "=", transDetail.getBigDecimal("transbalance"));
            qFilter.and("debitamount", "=", transDetail.getBigDecimal("debitamount"));
            qFilter.and("creditamount", "=", transDetail.getBigDecimal("creditamount"));
            qFilter.and("description", "=", transDetail.getString("description"));
            if(QueryServiceHelper.exists("bei_transdetail", qFilter.toArray())){
                prevalidate.append(ResManager.loadKDString("校验不通过，存在重复数据。", "LeadInCheck_3",
                        "tmc-bei-formplugin", new Object[0]));
                break;
            }
        }
        // Any collected message means the check failed; an empty builder means every check passed.
        if(EmptyUtil.isNoEmpty((prevalidate.toString()))){
            dealResult.setPreValidate(prevalidate.toString());
        }else {
            dealResult.setPreValidate(ResManager.loadKDString("校验通过", "LeadInCheck_4", "tmc-bei-formplugin", new Object[0]));
        }
        // Only reached when validation ran, so a record from a failed parse is saved without
        // accountvalidate.
        fileResult.set("accountvalidate", dealResult.getPreValidate());
    }

    /**
     * Builds the message from a resource string with %s replaced by the account number, and ToDeal
     * passes "" when no account table was found.
     */
    private String getNotFoundAccountMessage(String accountNumber){
        return ResManager.loadKDString("华侨银行账号：%s不存在。", "OCBCBankTransDetailDeal_0",
                "tmc-bei-formplugin", new Object[]{accountNumber});
    }
    /**
     * Builds the message from a resource string with %s replaced by the currency code that had no
     * match.
     */
    private String getNotFoundCurrencyMessage(String currency){
        return ResManager.loadKDString("系统中不存在货币代码为“%s”的币种。", "OCBCBankTransDetailDeal_1",
                "tmc-bei-formplugin", new Object[]{currency});
    }
    /**
     * Builds the message from a resource string with %s replaced by the raw date text that failed
     * to parse.
     */
    private String getBizDateParseMessage(String bizdate){
        return ResManager.loadKDString("交易日期%s转换异常。", "OCBCBankTransDetailDeal_2",
                "tmc-bei-formplugin", new Object[]{bizdate});
    }
}
