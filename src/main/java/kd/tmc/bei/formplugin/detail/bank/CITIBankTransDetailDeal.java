/*
 * Parses an OCR-recognised bank statement in one fixed table layout into file-receipt records with
 * transaction entries, checks them for duplicates and saves them. The OCR result is walked as data
 * items, pages and tables; each table's cells become a row-by-column grid whose header rows give
 * the account and currency and whose later rows give dated transactions. Each receipt holds one
 * bank account, and a new receipt is started whenever the account number changes. Lookup failures
 * set dealResult to status F with a reason, which makes LeadInCheck skip the duplicate check; the
 * receipts are saved in either case.
 */
package kd.tmc.bei.formplugin.detail.bank;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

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

public class CITIBankTransDetailDeal implements IBankTransDetailDeal {
    private static final Log logger = LogFactory.getLog(CITIBankTransDetailDeal.class);

    @Override
    public void ToDeal(OcrTransDetailBean ocrTransDetailBean, DealResultBean dealResult) {
        logger.info("匹配到花旗银行，开始解析-------------------");
        long startTime = System.nanoTime();
        // 存储所有需要保存的文件接收对象，以便于后续的保存操作。
        List<DynamicObject> needSaveResult = new ArrayList<>(10);
        // 创建一个用于存储当前批次流水记录的文件接收对象。
        DynamicObject fileResult = BusinessDataServiceHelper.newDynamicObject("bei_transdetail_file_rec");
        // The request id and save status are set the same way here and at each account switch
        // below.
        fileResult.set("requestid", ocrTransDetailBean.getRequestId());
        fileResult.set("billstatus", BillStatusEnum.SAVE.getValue());
        needSaveResult.add(fileResult);
        // 准备一个变量来存储当前处理的交易明细记录。
        DynamicObject transDetail = null;
        // 解析数据：遍历OCR回单数据，构建交易明细记录。
        List<Object> data = ocrTransDetailBean.getData();
        // transDetail is not reset between rows, tables or pages, so a row without a date keeps
        // adding to the last entry created anywhere earlier in the document; the dataLoop label
        // lets a non-date first column end the whole parse.
        dataLoop:
        for (Object object : data) {
            JSONObject jsonData = (JSONObject) object;
            TransDetailDataBean transDetailData = jsonData.toJavaObject(TransDetailDataBean.class);
            List<Object> pageDatas = transDetailData.getPageData();
            for (Object pageData : pageDatas) {
                JSONObject jsonPageData = (JSONObject) pageData;
                TransDetailPageBean pageDataBean = jsonPageData.toJavaObject(TransDetailPageBean.class);
                List<Object> tableDatas = pageDataBean.getTableData();
                for (Object tableData : tableDatas) {
                    JSONObject jsonTableData = (JSONObject) tableData;
                    TransDetailTableBean tableDataBean = jsonTableData.toJavaObject(TransDetailTableBean.class);

                    List<List<Object>> cells = tableDataBean.getCell();
                    // Each table's cells are copied into a jagged array res[row][column] so that
                    // the fixed positions below can be read directly; rows may differ in length.
                    JSONObject[][] res = new JSONObject[cells.size()][];
                    for (int i = 0; i < res.length; i++) {
                        res[i] = cells.get(i).toArray(new JSONObject[cells.get(i).size()]);
                    }
                    // 不足表头行数的表格（如续页）没有可解析的账号、币种和流水
                    if (res.length <= 10) {
                        continue;
                    }
                    // Row 9 holds the header labels and row 10 their values, column 0 for the
                    // account number and column 2 for the currency; spaces are stripped before
                    // comparing, so "Account Number" also matches.
                    TransDetailCellBean cellBeanHead = res[9][0].toJavaObject(TransDetailCellBean.class);
                    if ("AccountNumber".equals(cellBeanHead.getText().replaceAll(" ", ""))) {
                        TransDetailCellBean cellBeanAccountValue = res[10][0].toJavaObject(TransDetailCellBean.class);
                        String thisAccount = cellBeanAccountValue.getText().replaceAll(" ", "");
                        DynamicObject lastAccount = fileResult.getDynamicObject("accountbank");
                        // The first account found is set on the receipt created at the start; a
                        // later table with a different number starts a new receipt, while the same
                        // number keeps filling the current one, so tables for accounts A, A, B
                        // give two receipts.
                        if (EmptyUtil.isNoEmpty(lastAccount)) {
                            //针对一个银行文件中有多个账号，需要分开接收
                            if (!thisAccount.equals(lastAccount.getString("bankaccountnumber"))) {
                                fileResult = BusinessDataServiceHelper.newDynamicObject("bei_transdetail_file_rec");
                                fileResult.set("requestid", ocrTransDetailBean.getRequestId());
                                fileResult.set("billstatus", BillStatusEnum.SAVE.getValue());
                                setAccountBank(thisAccount, dealResult, fileResult);
                                needSaveResult.add(fileResult);
                            }
                        } else {
                            setAccountBank(thisAccount, dealResult, fileResult);
                        }
                    }
                    // Recomputed for every table; when the header or the lookup fails it stays
                    // null, this table's entries get no currency and the status becomes F.
                    DynamicObject detailCurrency = null;
                    cellBeanHead = res[9][2].toJavaObject(TransDetailCellBean.class);
                    if ("Currency".equals(cellBeanHead.getText().replaceAll(" ", ""))) {
                        TransDetailCellBean cellBeanCurrency = res[10][2].toJavaObject(TransDetailCellBean.class);
                        String currencyNumber = cellBeanCurrency.getText().replaceAll(" ", "");
                        DynamicObject currency = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", currencyNumber)});
                        if (EmptyUtil.isNoEmpty(currency)) {
                            detailCurrency = currency;
                        } else {
                            dealResult.setStatus("F");
                            dealResult.addFailureReason(getNotFoundCurrencyMessage(currencyNumber));
                        }
                    } else {
                        dealResult.setStatus("F");
                        dealResult.addFailureReason(getNotFoundCurrencyMessage(""));
                    }
                    // Rows 11 and 12 are not read; transaction rows are taken from index 13
                    // onward.
                    for (int i = 13; i < res.length; i++) {
                        // 遇到 Report Date 所在行即结束本表的解析
                        if (Arrays.toString(res[i]).contains("Report Date")) {
                            break;
                        }
                        // Reset for each row and true only when this row's first cell parsed as a
                        // date and opened a new entry; it decides whether column 1 replaces or
                        // extends the description.
                        boolean isDateType = false; // 用于跟踪是否遇到日期类型的单元格
                        cellLoop:
                        for (int j = 0; j < res[i].length; j++) {
                            TransDetailCellBean cellBean = res[i][j].toJavaObject(TransDetailCellBean.class);
                            // Cells with empty text are skipped, so a row whose first cell is
                            // empty never reaches case 0 and is treated as a continuation of the
                            // previous entry.
                            if (!EmptyUtil.isNoEmpty(cellBean.getText())) {
                                continue;
                            }
                            // Only columns 0, 1, 3 and 4 are read here; column 5 is read only for
                            // the closing balance, and the other columns are ignored.
                            switch (j) {
                                case 0:
                                    // A 10-character text in MM/dd/yyyy form parses to a date and
                                    // adds a new entry; a 10-character text that does not parse
                                    // leaves the row as a continuation, and any other length ends
                                    // parsing for the whole document.
                                    if (cellBean.getText().length() == 10) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                                        try {
                                            // 假设每行的流水记录都从日期类型的单元格开始
                                            Date transDate = sdf.parse(cellBean.getText());
                                            transDetail = fileResult.getDynamicObjectCollection("entryentity").addNew();
                                            transDetail.set("bizdate", transDate);
                                            if (EmptyUtil.isNoEmpty(detailCurrency)) {
                                                transDetail.set("currency", detailCurrency);
                                            }
                                            isDateType = true;
                                            break;
                                        } catch (ParseException e) {
                                            isDateType = false;
                                            break;
                                        }
                                    }
                                    // 首列不是日期时结束全部解析
                                    break dataLoop;
                                case 1:
                                    // Relies on this row's date cell having added an entry first
                                    // and on an earlier entry being there to take the balance;
                                    // with spaces and commas stripped, "12,345.67" becomes
                                    // 12345.67.
                                    if (cellBean.getText().contains("CLOSING BALANCE")) {
                                        // 期末余额行不作为单独的流水记录，移除为其新增的记录
                                        fileResult.getDynamicObjectCollection("entryentity").remove(fileResult.getDynamicObjectCollection("entryentity").size() - 1);
                                        // 余额记到上一条流水记录上
                                        transDetail = (DynamicObject) fileResult.getDynamicObjectCollection("entryentity").get(fileResult.getDynamicObjectCollection("entryentity").size() - 1);
                                        TransDetailCellBean balanceBean = res[i][5].toJavaObject(TransDetailCellBean.class);
                                        if (EmptyUtil.isNoEmpty(balanceBean.getText())) {
                                            String balance = balanceBean.getText().replaceAll(" ", "").replace(",", "");
                                            transDetail.set("transbalance", new BigDecimal(balance));
                                            // Ends this row so its remaining columns cannot write
                                            // debit or credit onto the entry that just received
                                            // the balance.
                                            break cellLoop;
                                        }
                                    } else {
                                        // 如果遇到非日期类型的单元格，并且当前行已经有一个日期类型的流水记录，则累加描述
                                        if (transDetail != null) {
                                            if (isDateType) {
                                                // 假设第一个非日期类型的单元格包含描述
                                                transDetail.set("description", cellBean.getText());
                                            } else {
                                                // Continuation text is joined with one space; past
                                                // 255 characters it is cut to the first 250 plus
                                                // "...", 253 in all.
                                                String desc = transDetail.getString("description") + " " + cellBean.getText();
                                                // 保证字数不超过255
                                                if (desc.length() > 255) {
                                                    desc = desc.substring(0, 250) + "...";
                                                }
                                                transDetail.set("description", desc);
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    // 借方金额
                                    if (transDetail != null) {
                                        // Spaces and thousands separators are removed before
                                        // BigDecimal parsing, so "1,000.00" gives 1000.00; text
                                        // that is still not a number throws NumberFormatException
                                        // out of ToDeal.
                                        String money = cellBean.getText().replaceAll(" ", "").replace(",", "");
                                        transDetail.set("debitamount", new BigDecimal(money));
                                    }
                                    break;
                                case 4:
                                    // 贷方金额
                                    if (transDetail != null) {
                                        String money = cellBean.getText().replaceAll(" ", "").replace(",", "");
                                        transDetail.set("creditamount", new BigDecimal(money));
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // 重复数据校验
        LeadInCheck(needSaveResult, dealResult);
        // 保存生成的流水记录。
        SaveServiceHelper.save(needSaveResult.toArray(new DynamicObject[0]));
        // 计算并输出解析过程的耗时。
        long time = (System.nanoTime() - startTime) / 1000 / 1000;
        // Integer division turns nanoseconds into whole milliseconds, so 2,750,000 ns gives 2 ms.
        logger.info(">>>识别结果解析结束，耗时：" + time + "ms");
    }

    /**
     * Runs before the save so that each receipt's accountvalidate text is stored with it. A
     * receipt fails when any of its entries matches an existing bei_transdetail record on account,
     * date, currency, balance, debit, credit and description. Checking a receipt stops at its
     * first match, the remaining receipts are still checked, and one failing receipt makes the
     * overall result fail.
     */
    private void LeadInCheck (List<DynamicObject> fileResults, DealResultBean dealResult) {
        // 如果前置校验失败，直接返回失败结果
        if ("F".equals(dealResult.getStatus())) {
            // Receipts get no accountvalidate text on this path.
            dealResult.setPreValidate(ResManager.loadKDString("未检验", "LeadInCheck_5", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // 否则接下来进行后续的入库类型检验逻辑
        boolean totalCheckPass = true;
        for (DynamicObject fileResult : fileResults) {
            String prevalidate = "";
            DynamicObjectCollection transDetails = fileResult.getDynamicObjectCollection("entryentity");
            for (DynamicObject transDetail : transDetails) {
                // All seven fields must be equal, so an entry that differs from a stored record
                // only in its description is not counted as a duplicate.
                QFilter qFilter = new QFilter("accountbank", "=", fileResult.getDynamicObject("accountbank").getPkValue());
                qFilter.and("bizdate", "=", transDetail.getDate("bizdate"));
                qFilter.and("currency", "=", transDetail.getDynamicObject("currency").getPkValue());
                qFilter.and("transbalance", "=", transDetail.getBigDecimal("transbalance"));
                qFilter.and("debitamount", "=", transDetail.getBigDecimal("debitamount"));
                qFilter.and("creditamount", "=", transDetail.getBigDecimal("creditamount"));
                qFilter.and("description", "=", transDetail.getString("description"));
                if (QueryServiceHelper.exists("bei_transdetail", qFilter.toArray())) {
                    // 存在：不允许入库
                    prevalidate = ResManager.loadKDString("校验不通过，存在重复数据。", "LeadInCheck_3", "tmc-bei-formplugin", new Object[0]);
                    totalCheckPass = false;
                    break;
                }
            }
            if (EmptyUtil.isEmpty(prevalidate)) {
                prevalidate = ResManager.loadKDString("校验通过", "LeadInCheck_4", "tmc-bei-formplugin", new Object[0]);
            }
            fileResult.set("accountvalidate", prevalidate);
        }
        if (totalCheckPass) {
            dealResult.setPreValidate(ResManager.loadKDString("校验通过", "LeadInCheck_4", "tmc-bei-formplugin", new Object[0]));
        } else {
            dealResult.setPreValidate(ResManager.loadKDString("校验不通过，存在重复数据。", "LeadInCheck_3", "tmc-bei-formplugin", new Object[0]));
        }
    }

    /**
     * Looks up the bank account by number in cached bd_accountbanks data; on a miss the receipt
     * keeps no account and the status becomes F, with the number in the reason.
     */
    private void setAccountBank(String thisAccount, DealResultBean dealResult, DynamicObject fileResult) {
        DynamicObject accountBank = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", new QFilter[]{new QFilter("bankaccountnumber", "=", thisAccount)});
        if (EmptyUtil.isNoEmpty(accountBank)) {
            fileResult.set("accountbank", accountBank);
        } else {
            dealResult.setStatus("F");
            dealResult.addFailureReason(getNotFoundAccountMessage(thisAccount));
        }
    }

    private String getNotFoundAccountMessage(String accountNumber) {
        return ResManager.loadKDString("花旗银行账号：%s在系统中未找到。", "CITIBankTransDetailDeal_0", "tmc-bei-formplugin", new Object[]{accountNumber});
    }

    private String getNotFoundCurrencyMessage(String currency) {
        return ResManager.loadKDString("系统中不存在货币代码为“%s”的币种。", "OCBCBankTransDetailDeal_1", "tmc-bei-formplugin", new Object[]{currency});
    }
}
