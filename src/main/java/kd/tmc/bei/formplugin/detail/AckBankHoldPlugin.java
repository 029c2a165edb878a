/*
 * Serves a confirmation dialog that collects payment settings and hands them back to the form that
 * opened it. When the payment type changes, propertyChanged rebuilds the payee-type dropdown and
 * picks a default for it. When the OK button's operation finishes, afterDoOperation builds a
 * result map and returns it to the parent view. Two values, successPkIds and isAllSuccess, are
 * passed straight through from the custom parameters the parent supplied. The payment fields are
 * checked and serialized only when the to-pay flag is set.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.bei.common.enums.AsstActTypeEnum;
import kd.tmc.bei.common.util.SerializeHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AckBankHoldPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        // Clearing the payment type also clears the payee type and leaves the dropdown items as
        // they were. Setting the same value again returns early, so the payee type the user chose
        // is not reset.
        if ("paymenttype".equals(propertyName)) {
            Object newValue = changeData[0].getNewValue();
            Object oldValue = changeData[0].getOldValue();
            if (EmptyUtil.isEmpty(newValue)) {
                this.getModel().setValue("payeetype", "");
                return;
            }
            if (newValue.equals(oldValue)) {
                return;
            }
            setreceivertypeVisible();
        }
    }

    //根据付款类型是否部分付款 设置收款人类型可选值
    private void setreceivertypeVisible() {
        // All five items are built up front, but only those that fit the current payment type are
        // attached. The method ends before touching the dropdown if no payment type is set.
        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit receiverTypeField = this.getControl("payeetype");
        ComboItem customerCI = new ComboItem();
        customerCI.setCaption(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()));
        customerCI.setValue(AsstActTypeEnum.CUSTOMER.getValue());

        ComboItem supplierCI = new ComboItem();
        supplierCI.setCaption(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()));
        supplierCI.setValue(AsstActTypeEnum.SUPPLIER.getValue());

        ComboItem employeeCI = new ComboItem();
        employeeCI.setCaption(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()));
        employeeCI.setValue(AsstActTypeEnum.EMPLOYEE.getValue());

        ComboItem companyCI = new ComboItem();
        companyCI.setCaption(new LocaleString(AsstActTypeEnum.COMPANY.getName()));
        companyCI.setValue(AsstActTypeEnum.COMPANY.getValue());

        ComboItem otherCI = new ComboItem();
        otherCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
        otherCI.setValue(AsstActTypeEnum.OTHER.getValue());

        DynamicObject paymenttype = this.getModel().getDataEntity().getDynamicObject("paymenttype");
        if (EmptyUtil.isEmpty(paymenttype)) {
            return;
        }
        boolean ispartpayment = paymenttype.getBoolean("ispartpayment");

        // A partial-payment type allows only customer and supplier and defaults to supplier. Any
        // other type allows all five and defaults to other. Either way the user's earlier payee
        // choice is overwritten.
        if (ispartpayment) {
            comboItems.add(customerCI);
            comboItems.add(supplierCI);
            receiverTypeField.setComboItems(comboItems);
            this.getModel().setValue("payeetype", AsstActTypeEnum.SUPPLIER.getValue());
        } else {
            comboItems.add(customerCI);
            comboItems.add(supplierCI);
            comboItems.add(employeeCI);
            comboItems.add(companyCI);
            comboItems.add(otherCI);
            receiverTypeField.setComboItems(comboItems);
            this.getModel().setValue("payeetype", AsstActTypeEnum.OTHER.getValue());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("btnok".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Map<String, Object> returnData = new HashMap<>();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object successPkIds = formShowParameter.getCustomParam("successPkIds");
            Object isAllSuccess = formShowParameter.getCustomParam("isAllSuccess");
            returnData.put("successPkIds", successPkIds);
            returnData.put("isAllSuccess", isAllSuccess);
            // When to-pay is false, the parent receives only the pass-through values and
            // istopay=false, and no field is checked.
            boolean istopay = dataEntity.getBoolean("istopay");
            if (istopay) {
                // Both missing-field messages are collected before throwing, so the user sees
                // every problem at once. Throwing also stops returnDataToParent from running, so
                // the dialog stays open.
                StringBuilder errorMsg = new StringBuilder();
                returnData.put("istopay", istopay);
                boolean isautoackpay = dataEntity.getBoolean("isautoackpay");
                returnData.put("isautoackpay", isautoackpay);
                String paymenttypeSeri = "";
                DynamicObject paymenttype = dataEntity.getDynamicObject("paymenttype");
                if (!EmptyUtil.isEmpty(paymenttype)) {
                    paymenttypeSeri = SerializeHelper.serializeDynamicObj(paymenttype);
                } else {
                    errorMsg.append(ResManager.loadKDString("付款类型不能为空。", "AckBankHoldPlugin_0", "tmc-bei-formplugin", new Object[0]));
                }
                String payeetype = dataEntity.getString("payeetype");
                if (EmptyUtil.isEmpty(payeetype)) {
                    errorMsg.append(ResManager.loadKDString("收款人类型不能为空。", "AckBankHoldPlugin_1", "tmc-bei-formplugin", new Object[0]));
                }
                if (EmptyUtil.isNoEmpty(errorMsg.toString())) {
                    // The substring drops the final character of the joined text, which is the
                    // closing full stop of the last message. For example, two messages give
                    // "message1。message2".
                    throw new KDBizException(errorMsg.toString().substring(0, errorMsg.toString().length()-1));
                }
                String fundflowitemSeri = "";
                DynamicObject fundflowitem = dataEntity.getDynamicObject("fundflowitem");
                // The fund-flow item and the remark are optional. Their keys appear in the map
                // only when they have a value, so the parent must allow them to be absent.
                if (!EmptyUtil.isEmpty(fundflowitem)) {
                    fundflowitemSeri = SerializeHelper.serializeDynamicObj(fundflowitem);
                    returnData.put("e_fundflowitem", fundflowitemSeri);
                }

                // Values meant for the parent's entry rows use an e_ prefix. The payment type is
                // sent as a serialized DynamicObject, not as an id.
                returnData.put("e_paymenttype", paymenttypeSeri);
                returnData.put("e_payeetype", dataEntity.getString("payeetype"));
                String remark = dataEntity.getString("remark");
                if (!EmptyUtil.isEmpty(remark)) {
                    returnData.put("e_remark", dataEntity.getString("remark"));
                }
            } else {
                returnData.put("istopay", istopay);
            }
            this.getView().returnDataToParent(returnData);
        }
    }
}
