/*
 * Form plugin for editing a cross-transaction type whose "entry" grid holds one row per configured
 * field. On a new form it fills the grid from every enabled bei_crosstranfield record. On edit it
 * appends only the enabled fields whose name is not already in a row. It then locks cells per row
 * by field type and ties the visibility of the paycurrency and paydate rows to the header flag
 * iscrosscurrency. Clicks on three entry cells open modal pickers, and closedCallBack writes each
 * picker's result into the entry's current row, telling the pickers apart by the action id given
 * to each CloseCallBack.
 */
package kd.tmc.bei.formplugin.crosstrantype;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.CrossFieldTypeEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CrossTranTypeEdit extends AbstractBasePlugIn {
    /**
     * Columns read from bei_crosstranfield by both loaders; basedatatype.number is the referenced
     * base data's number, which the loaders copy into the row's basedatatype column.
     */
    private static final String[] selProps = {
            "number", "name", "fieldtype", "issee",
            "isnotnull", "basedatatype", "comboxvalue",
            "basedatatype.number"};

    @Override
    public void registerListener(EventObject e) {
        // Only these three entry cells are routed to click(), where each is told apart by its
        // control key.
        addClickListeners(new String[]{"defaultvalue", "virtualvalue", "mustfillconditiondesc"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The status comes from the show parameter, so at most one loader runs: loadFieldData for
        // ADDNEW, loadNewFieldData for EDIT, and neither for any other status.
        if(OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())){
            // 根据配置项更新字段信息
            loadFieldData();
        }
        if(OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())){
            // 查询未新增的字段信息补充到数据中，并设置相关的样式
            loadNewFieldData();
        }
        // 置为未修改的状态
        this.getModel().setDataChanged(false);
    }

    /**
     * Appends a row for each enabled field whose name is not yet in the entry, matching the
     * field's name against each row's fieldname. It then applies cell locks and cross-currency
     * visibility to every row in the entry, old and new.
     */
    private void loadNewFieldData() {
        // 查询状态为启用的
        QFilter sFilter = new QFilter("enable", "=", "1");
        // 查询字段信息
        DynamicObjectCollection fields = QueryServiceHelper.query("bei_crosstranfield",
                String.join(",", selProps), new QFilter[] { sFilter});
        // With no enabled fields it returns here, so no rows are added and no locks are applied,
        // not even to existing rows.
        if (EmptyUtil.isEmpty(fields)) {
            return;
        }
        // 获得分录中已有的字段
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        List<String> crossFieldNames = new ArrayList<>(entry.size());
        for (DynamicObject dyObj : entry) {
            crossFieldNames.add(dyObj.getString("fieldname"));
        }
        // The order of the 12 columns added here must match the order of values in each addRow
        // array below.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldname");
        vs.addField("defaultvalue");
        vs.addField("issee");
        vs.addField("isnotnull");
        vs.addField("islimitlength");
        vs.addField("maxlength");
        vs.addField("islimitvalue");
        vs.addField("virtualvalue");
        vs.addField("fieldtype");
        vs.addField("fieldkey");
        vs.addField("basedatatype");
        vs.addField("comboxvalue");
        // 遍历启用的字段
        for (DynamicObject field : fields) {
            Boolean islimitlength = Boolean.FALSE;
            Boolean islimitvalue = Boolean.FALSE;
            // Fields without a base data type get an empty string rather than null in the
            // basedatatype column.
            String baseDataNumber = field.getString("basedatatype.number") == null ? "" : field.getString("basedatatype.number");
            String fieldName = field.getString("name");
            // 存在的字段不需要添加
            if(crossFieldNames.contains(fieldName)){
                continue;
            }
            // New rows start with empty default and valid values, no max length and both limit
            // flags off; the field's number becomes the row's fieldkey.
            vs.addRow(new Object[] {
                    field.getString("name"), "",
                    field.getBoolean("issee"),
                    field.getBoolean("isnotnull"), islimitlength, null,
                    islimitvalue, "",
                    field.getString("fieldtype"), field.getString("number"), baseDataNumber,
                    field.getString("comboxvalue")});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created in one batch between beginInit and endInit, so no per-cell change
        // events such as propertyChanged for defaultvalue fire while the rows are filled.
        model.beginInit();
        model.batchCreateNewEntryRow("entry", vs);
        model.endInit();
        // Refreshes the grid so the new rows are present before locks are set on them by row
        // index.
        this.getView().updateView("entry");
        // 动态样式
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
        if (EmptyUtil.isEmpty(entries)) {
            return;
        }
        // 跨币别相关字段
        List<String> isCrossCurFields = Arrays.asList("paycurrency,paydate".split(","));
        List<String> disableProps=null;
        for (DynamicObject row : entries) {
            String fieldType = row.getString("fieldtype");
            disableProps = new ArrayList<String>();
            // Locks by type: TEXT and DECIMAL lock only islimitvalue; COMBOX locks only
            // islimitlength; any other type locks both. For example, an F7 row gets both flags
            // locked.
            if (CrossFieldTypeEnum.TEXT.getValue().equals(fieldType) || CrossFieldTypeEnum.DECIMAL.getValue().equals(fieldType)) {
                disableProps.add("islimitvalue");
            } else {
                disableProps.add("islimitlength");
                if (!CrossFieldTypeEnum.COMBOX.getValue().equals(fieldType)) {
                    disableProps.add("islimitvalue");
                }
            }
            // seq is 1-based while setEnable and setValue take a 0-based row index, hence the -1;
            // seq 1 maps to row 0.
            this.getView().setEnable(Boolean.FALSE, row.getInt("seq") - 1,
                    disableProps.toArray(new String[disableProps.size()]));
            String fieldKey = row.getString("fieldkey");
            // 跨币别相关字段随是否跨币别可见，且可见框不可编辑
            if (isCrossCurFields.contains(fieldKey)) {
                // In edit mode visibility is copied from the current header flag, whereas
                // loadFieldData always sets it to false.
                this.getModel().setValue("issee", this.getModel().getValue("iscrosscurrency"), row.getInt("seq") - 1);
                this.getView().setEnable(Boolean.FALSE, row.getInt("seq") - 1, "issee");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Each branch below acts on the entry's current row index, not on a row passed with the
        // event.
        String btnKey = ((Control) evt.getSource()).getKey();
        if ("virtualvalue".equals(btnKey)){
            int row = this.getModel().getEntryCurrentRowIndex("entry");
            String fieldType = (String) this.getModel().getValue("fieldtype", row);
            // The valid-value picker opens only for COMBOX rows; clicks on any other type do
            // nothing.
            if (CrossFieldTypeEnum.COMBOX.getValue().equals(fieldType)) {
                FormShowParameter parameter = createVirtualValueFSPara(row);
                this.getView().showForm(parameter);
            }
        } else if ("defaultvalue".equals(btnKey)) {
            int row = this.getModel().getEntryCurrentRowIndex("entry");
            String fieldType = (String) this.getModel().getValue("fieldtype", row);
            if (CrossFieldTypeEnum.COMBOX.getValue().equals(fieldType)) {
                Boolean isLimit = (Boolean) this.getModel().getValue("islimitvalue", row);
                String virtualValue = (String) this.getModel().getValue("virtualvalue", row);
                // With limiting on, a COMBOX default must come from the chosen valid values, so an
                // empty virtualvalue stops the picker from opening and shows a tip.
                if (isLimit && StringUtils.isBlank(virtualValue)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择有效值。", "CrossTranTypeEdit_0", "tmc-bei-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter parameter = createComboDefaultValueFSPara(row, fieldType);
                this.getView().showForm(parameter);
            } else if (CrossFieldTypeEnum.F7.getValue().equals(fieldType)) {
                ListShowParameter parameter = createF7DefaultValueFSPara(row, fieldType);
                this.getView().showForm(parameter);
            } else if (CrossFieldTypeEnum.BOOL.getValue().equals(fieldType)) {
                FormShowParameter parameter = createComboDefaultValueFSPara(row, fieldType);
                this.getView().showForm(parameter);
            }
        } else if ("mustfillconditiondesc".equals(btnKey)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            // The row's stored condition JSON and cas_paybill are handed to the shared condition
            // form; its result comes back in closedCallBack under the action id mustfillcondition.
            String json = (String) this.getModel().getValue("mustfillcondition_tag", rowIndex);
            CloseCallBack closeCallBack = new CloseCallBack(this, "mustfillcondition");
            BeiHelper.showConditionForm(this.getView(), "cas_paybill", json, closeCallBack);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "iscrosscurrency":
                // Only the first entry of the change set is read, and its new value is passed on
                // as the issee value for the cross-currency rows.
                Boolean isCrossCurrency = (Boolean) e.getChangeSet()[0].getNewValue();
                isCrossCurChanged(isCrossCurrency);
                break;
            case "defaultvalue":
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                int rowIdx = e.getChangeSet()[0].getRowIndex();
                // The field type is read from the same row the change came from, so the check that
                // follows depends on that row's type.
                String fieldType = (String) this.getModel().getValue("fieldtype", rowIdx);
                // 对于F7字段，默认值清空时同步清空默认值ID
                if (CrossFieldTypeEnum.F7.getValue().equals(fieldType) && StringUtils.isBlank(newValue)) {
                    // Clearing an F7 default also drops its stored id, so the id set by the base
                    // data picker does not outlive the number shown.
                    this.getModel().setValue("defaultvalueid", null,rowIdx);
                } else if(CrossFieldTypeEnum.DECIMAL.getValue().equals(fieldType)&& !isBigDecimal(newValue) && EmptyUtil.isNoEmpty(newValue)) {
                    // 对于数字字段，非数字，默认置为空
                    this.getModel().setValue("defaultvalue", null,rowIdx);
                    // Example: "12a" and "1." match neither pattern, so the cell is cleared and
                    // the tip is shown, while "12", "-3" and ".5" are kept.
                    this.getView().showTipNotification(ResManager.loadKDString("请输入数值。", "CrossTranTypeEdit_2", "tmc-bei-formplugin", new Object[0]));
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Valid-value picker result: a blank return leaves the row's existing value unchanged.
        if ("virtualvalue".equals(actionId)) {
            String returnData = (String)closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                this.getModel().setValue("virtualvalue", returnData, entryCurrentRowIndex);
            }
        } else if("defaultvalue".equals(actionId)) {
            String returnData = ((String)closedCallBackEvent.getReturnData());
            if(StringUtils.isNotBlank(returnData)) {
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                // Writing in init mode skips propertyChanged, so a picked default is not checked
                // as a number again; updateView is then needed to show the new cell value.
                this.getModel().beginInit();
                this.getModel().setValue("defaultvalue", returnData, entryCurrentRowIndex);
                this.getModel().endInit();
                // 刷新视图中对应单元格
                this.getView().updateView("defaultvalue", entryCurrentRowIndex);
            }
        } else if("basedatatype".equals(actionId)) {
            // The F7 list runs in single-select mode, so only its first selected row is used: that
            // row's number becomes defaultvalue and its primary key goes into defaultvalueid.
            ListSelectedRowCollection returnData = ((ListSelectedRowCollection)closedCallBackEvent.getReturnData());
            if(!EmptyUtil.isEmpty(returnData)) {
                // 初始化模式下赋值，不触发值更新事件
                this.getModel().beginInit();
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                // 只取第一条数据
                this.getModel().setValue("defaultvalue", returnData.get(0).getNumber(), entryCurrentRowIndex);
                this.getModel().setValue("defaultvalueid", returnData.get(0).getPrimaryKeyValue(),entryCurrentRowIndex);
                this.getModel().endInit();
                // 刷新视图中对应单元格
                this.getView().updateView("defaultvalue", entryCurrentRowIndex);
                this.getView().updateView("defaultvalueid", entryCurrentRowIndex);
            }
        } else if ("mustfillcondition".equals(actionId)) {
            String returnData = ((String)closedCallBackEvent.getReturnData());
            if (StringUtils.isNotBlank(returnData)) {
                // The condition JSON is stored unchanged in the tag field and is parsed only to
                // get a readable description for display.
                CRCondition condition = JSON.parseObject(returnData, CRCondition.class);
                int row = this.getModel().getEntryCurrentRowIndex("entry");
                this.getModel().setValue("mustfillcondition_tag", returnData, row);
                String desc = condition.getExprDesc();
                // Descriptions longer than 50 characters are cut to their first 40 plus six dots.
                // For example, a 60-character description becomes 46 characters, while one of
                // exactly 50 stays whole.
                if (desc.length() > 50) {
                    desc = desc.substring(0, 40) + "......";
                }
                this.getModel().setValue("mustfillconditiondesc", desc, row);
            }
        }
    }

    /**
     * On a new form, adds one row for each enabled field without checking for existing rows. It
     * then applies the same per-type locks as loadNewFieldData, but hides the cross-currency rows
     * instead of following the header flag.
     */
    private void loadFieldData() {
        // 查询状态为启用的
        QFilter sFilter = new QFilter("enable", "=", "1");
        // 查询字段信息
        DynamicObjectCollection fields = QueryServiceHelper.query("bei_crosstranfield",
                String.join(",", selProps), new QFilter[] { sFilter});
        if (EmptyUtil.isEmpty(fields)) {
            return;
        }
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldname");
        vs.addField("defaultvalue");
        vs.addField("issee");
        vs.addField("isnotnull");
        vs.addField("islimitlength");
        vs.addField("maxlength");
        vs.addField("islimitvalue");
        vs.addField("virtualvalue");
        vs.addField("fieldtype");
        vs.addField("fieldkey");
        vs.addField("basedatatype");
        vs.addField("comboxvalue");
        // 遍历字段
        for (DynamicObject field : fields) {
            Boolean islimitlength = Boolean.FALSE;
            Boolean islimitvalue = Boolean.FALSE;
            // The same null-to-empty rule as in loadNewFieldData keeps basedatatype non-null for
            // fields without a base data type.
            String baseDataNumber = field.getString("basedatatype.number") == null ? "" : field.getString("basedatatype.number");
            vs.addRow(new Object[] {
                    field.getString("name"), "",
                    field.getBoolean("issee"),
                    field.getBoolean("isnotnull"), islimitlength, null,
                    islimitvalue, "",
                    field.getString("fieldtype"), field.getString("number"), baseDataNumber,
                    field.getString("comboxvalue")});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow("entry", vs);
        model.endInit();
        this.getView().updateView("entry");
        // 动态样式
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        if (EmptyUtil.isEmpty(entry)) {
            return;
        }
        // 跨币别相关字段
        List<String> isCrossCurFields = Arrays.asList("paycurrency,paydate".split(","));
        List<String> disableProps=null;
        for (DynamicObject row : entry) {
            String fieldType = row.getString("fieldtype");
            disableProps = new ArrayList<String>();
            if (CrossFieldTypeEnum.TEXT.getValue().equals(fieldType) || CrossFieldTypeEnum.DECIMAL.getValue().equals(fieldType)) {
                disableProps.add("islimitvalue");
            } else {
                disableProps.add("islimitlength");
                if (!CrossFieldTypeEnum.COMBOX.getValue().equals(fieldType)) {
                    disableProps.add("islimitvalue");
                }
            }
            this.getView().setEnable(Boolean.FALSE, row.getInt("seq") - 1,
                    disableProps.toArray(new String[disableProps.size()]));
            String fieldKey = row.getString("fieldkey");
            // 跨币别相关字段默认不可见，且可见框不可编辑
            if (isCrossCurFields.contains(fieldKey)) {
                // On a new form the cross-currency rows always start hidden, whatever the header
                // flag's value.
                this.getModel().setValue("issee", Boolean.FALSE, row.getInt("seq") - 1);
                this.getView().setEnable(Boolean.FALSE, row.getInt("seq") - 1, "issee");
            }
        }
    }

    /**
     * Opens bei_crosstrantype_cvv modally with the row's option list and current valid values; the
     * reply comes back under the action id virtualvalue.
     */
    private FormShowParameter createVirtualValueFSPara(int row) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_crosstrantype_cvv");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("comboxvalue", (String)this.getModel().getValue("comboxvalue", row));
        parameter.setCustomParam("virtualvalue", (String)this.getModel().getValue("virtualvalue", row));
        parameter.setCloseCallBack(new CloseCallBack(this, "virtualvalue"));
        return parameter;
    }

    /**
     * Shared by COMBOX and BOOL rows. BOOL gets a fixed option list loaded from resources, with
     * limiting off and no valid values, while COMBOX passes the row's own options, limit flag and
     * valid values. Both pass the current default, and the result returns under the action id
     * defaultvalue.
     */
    private FormShowParameter createComboDefaultValueFSPara(int row, String fieldType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_crosstrantype_cdv");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Boolean isLimitValue = Boolean.FALSE;
        String virtualValue = "";
        String comboxValue = "";
        if (CrossFieldTypeEnum.BOOL.getValue().equals(fieldType)) {
            comboxValue = ResManager.loadKDString("true:是,false:否", "CrossTranTypeEdit_1", "tmc-bei-formplugin", new Object[0]);
        } else {
            comboxValue = (String)this.getModel().getValue("comboxvalue", row);
            isLimitValue = (Boolean)this.getModel().getValue("islimitvalue", row);
            virtualValue = (String)this.getModel().getValue("virtualvalue", row);
        }
        parameter.setCustomParam("comboxvalue", comboxValue);
        parameter.setCustomParam("virtualvalue", virtualValue);
        parameter.setCustomParam("islimitvalue", isLimitValue);
        parameter.setCustomParam("defaultvalue", (String)this.getModel().getValue("defaultvalue", row));
        parameter.setCloseCallBack(new CloseCallBack(this, "defaultvalue"));
        return parameter;
    }

    private ListShowParameter createF7DefaultValueFSPara(int row, String fieldType) {
        ListShowParameter parameter = new ListShowParameter();
        // The row's basedatatype, which the loaders filled with the base data number, is used as
        // the form id, so the list shows records of that type.
        parameter.setBillFormId((String) this.getModel().getValue("basedatatype", row));
        parameter.setFormId("bos_listf7");
        parameter.setMultiSelect(false);
        // Preselects the row's current default by the id stored in defaultvalueid.
        parameter.setSelectedRow(this.getModel().getValue("defaultvalueid", row));
        parameter.setLookUp(true);
        StyleCss css = new StyleCss();
        css.setWidth("1068");
        css.setHeight("648");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 查询未停用的
        parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        // The reply uses the action id basedatatype, so closedCallBack reads it as selected rows
        // rather than as a string.
        parameter.setCloseCallBack(new CloseCallBack(this, "basedatatype"));
        return parameter;
    }

    /**
     * Finds rows by fieldkey, so it updates every paycurrency or paydate row present; with an
     * empty entry it does nothing.
     */
    private void isCrossCurChanged(Boolean isCrossCurrency) {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        if (EmptyUtil.isEmpty(entry)) {
            return;
        }
        List<String> isCrossCurFields = Arrays.asList("paycurrency,paydate".split(","));
        for (DynamicObject row : entry) {
            String fieldKey = row.getString("fieldkey");
            if (isCrossCurFields.contains(fieldKey)) {
                this.getModel().setValue("issee", isCrossCurrency, row.getInt("seq") - 1);
            }
        }
    }
    // 定义正则表达式模式
    private final Pattern integerPattern = Pattern.compile("^[-\\+]?[\\d]+$");
    /**
     * Requires a dot followed by at least one digit, with an optional sign and optional leading
     * digits: "-0.5" and ".5" match, while "1." and "1e3" do not.
     */
    private final Pattern decimalPattern = Pattern.compile("^[-\\+]?\\d*[.]\\d+$");

    private boolean isBigDecimal(String str) {
        // True when the text is either an integer or a dotted decimal; null and empty text fail
        // both checks and give false.
        return isInteger(str)||isDouble(str);
    }

    private boolean isInteger(String str) {
        if(null == str || "".equals(str)) {
            return false;
        }
        // An integer is an optional + or - sign followed by one or more digits, for example "+42".
        Matcher isNum = integerPattern.matcher(str);
        return isNum.matches();
    }

    private boolean isDouble(String str) {
        if(null == str || "".equals(str)) {
            return false;
        }
        Matcher isNum = decimalPattern.matcher(str);
        return isNum.matches();
    }
}
