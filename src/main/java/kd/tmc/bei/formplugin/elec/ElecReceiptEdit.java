/*
 * Edit-form behaviour for an electronic receipt bill. The company field is always locked, and the
 * save and view-receipt buttons are hidden when the form is opened with the isOcr parameter. The
 * view-receipt operation is replaced by ViewReceiptService opening the saved bill by id.
 * Field-change handling keeps the account references, the amount and the counterpart text fields
 * consistent with the credit/debit flag. Under LendingDirectionEnum.OUT, accno is the own account
 * and recno the counterpart; under IN the roles swap.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.bei.common.enums.LendingDirectionEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecReceiptEdit extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parameter is cast to Boolean; if it is absent, the buttons stay visible.
        Boolean isOcr = (Boolean) this.getView().getFormShowParameter().getCustomParam("isOcr");
        if (isOcr != null && isOcr) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_viewreceipt"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setEnable(false, new String[] {"company"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if("viewreceipt".equals(key)) {
            // When the bill has a primary key, the standard operation is cancelled and the service
            // opens the receipt for that id. With a null key, the operation proceeds unchanged.
            Long pkValue = (Long) this.getView().getModel().getDataEntity().getPkValue();
            if (pkValue != null) {
                args.setCancel(true);
                ViewReceiptService service = new ViewReceiptService();
                service.openReceiptById(this.getView(), new Long[]{pkValue});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change is handled as its
        // first value.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue	= changeData.getOldValue();
        // 新的值
        Object newValue	= changeData.getNewValue();

        // Read after the change, so inside the creditdebitflag case this already holds the new
        // flag.
        String creditdebitflag = (String)getModel().getValue("creditdebitflag");
        switch(fieldKey) {
            case "creditdebitflag":
                // A real change to a non-blank flag swaps the two amounts; for example, debit 100
                // and credit 0 become debit 0 and credit 100. The account fields are then
                // refreshed for the new direction.
                if (!Objects.equals(oldValue, newValue) && (newValue != null) && !newValue.toString().trim().equals("")) {
                    Object oldDebitAmount =  getModel().getValue("debitamount");
                    Object oldCreditAmount =  getModel().getValue("creditamount");
                    getModel().setValue("creditamount",oldDebitAmount);
                    getModel().setValue("debitamount",oldCreditAmount);
                    accountswitch(newValue);
                }
                break;
            case "accno":
               // 借贷方向为借，修改实体
                if(LendingDirectionEnum.OUT.getValue().equals(creditdebitflag)){
                    changeAccount(newValue, creditdebitflag);
                    // 借贷方向为贷，修改文本字段
                }else if(LendingDirectionEnum.IN.getValue().equals(creditdebitflag)){
                    changeTextAccount(newValue, creditdebitflag);
                }
                break;
            case "recno":
                // 借贷方向为贷，修改实体
                if(LendingDirectionEnum.IN.getValue().equals(creditdebitflag)){
                    changeAccount(newValue,creditdebitflag);
                   // 借贷方向为借，修改文本字段
                }else if(LendingDirectionEnum.OUT.getValue().equals(creditdebitflag)){
                    changeTextAccount(newValue, creditdebitflag);
                }
                break;
            case "debitamount":
                //借贷方向为借时同步金额为借方金额
                if (LendingDirectionEnum.OUT.getValue().equals(creditdebitflag)) {
                    // The amount follows the debit amount only while the flag is OUT; under IN,
                    // debit edits leave it unchanged.
                    getModel().setValue("amount", newValue);
                }
                break;
            case "creditamount":
                //借贷方向为贷时同步金额为贷方金额
                if (LendingDirectionEnum.IN.getValue().equals(creditdebitflag)) {
                    getModel().setValue("amount", newValue);
                }
                break;
            default:break;
        }
    }

    private void accountswitch(Object creditdebitflag) {
        Object accno = getModel().getValue("accno");
        Object recno = getModel().getValue("recno");
        // Each non-empty number is cleared and then set back, so its field changes twice and the
        // accno and recno handling above can run again under the new flag.
        if(!EmptyUtil.isEmpty(recno)){
            getModel().setValue("recno",null);
            getModel().setValue("recno", recno);
        }
        if(!EmptyUtil.isEmpty(accno)){
            getModel().setValue("accno",null);
            getModel().setValue("accno", accno);
        }
    }

    private void changeTextAccount(Object newValue, String creditdebitflag) {
        // Looks up accounts by bank account number and uses only the first match. With no match,
        // no field changes.
        DynamicObjectCollection accountbank = QueryServiceHelper.query( "bd_accountbanks", "id,name,company.name,bank.name",new QFilter("bankaccountnumber","=",newValue).toArray());
        if(!accountbank.isEmpty()){
            // OUT fills the receiving-side names and IN fills the paying-side names; both set the
            // same counterpart number, unit, account name and bank.
            if(LendingDirectionEnum.OUT.getValue().equals(creditdebitflag)){
                getModel().setValue("recname",accountbank.get(0).getString("company.name"));
                getModel().setValue("recbankname",accountbank.get(0).getString("bank.name"));
                getModel().setValue("oppbanknumber",newValue);
                getModel().setValue("oppunit",accountbank.get(0).getString("company.name"));
                getModel().setValue("oppbankname",accountbank.get(0).getString("name"));
                getModel().setValue("oppbank",accountbank.get(0).getString("bank.name"));
            }else if(LendingDirectionEnum.IN.getValue().equals(creditdebitflag)){
                getModel().setValue("accname",accountbank.get(0).getString("company.name"));
                getModel().setValue("bankname",accountbank.get(0).getString("bank.name"));
                getModel().setValue("oppbanknumber",newValue);
                getModel().setValue("oppunit",accountbank.get(0).getString("company.name"));
                getModel().setValue("oppbankname",accountbank.get(0).getString("name"));
                getModel().setValue("oppbank",accountbank.get(0).getString("bank.name"));
            }
        }
    }

    private void changeAccount(Object newValue, String creditdebitflag) {
        DynamicObjectCollection   accountbank = QueryServiceHelper.query( "bd_accountbanks",
                "id,name,company.name,bank.name,company.id,bank.id",new QFilter("bankaccountnumber","=",newValue).toArray());
        if(!accountbank.isEmpty()){
            // The account, company and bank references are set from the first match before the
            // direction-specific own-side names.
            getModel().setValue("accountbank", accountbank.get(0).get("id"));
            getModel().setValue("company", accountbank.get(0).get("company.id"));
            getModel().setValue("bank", accountbank.get(0).get("bank.id"));
            if(LendingDirectionEnum.OUT.getValue().equals(creditdebitflag)){
                getModel().setValue("accname",accountbank.get(0).get("company.name"));
                getModel().setValue("bankname",accountbank.get(0).get("bank.name"));
            }else if(LendingDirectionEnum.IN.getValue().equals(creditdebitflag)){
                getModel().setValue("recname",accountbank.get(0).get("company.name"));
                getModel().setValue("recbankname",accountbank.get(0).get("bank.name"));
            }
        }
    }

}
