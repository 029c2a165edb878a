/*
 * A plain holder for one bank account record, a yes/no flag and a predicted date. Each field has
 * its own getter and setter, and none of these methods checks or derives anything.
 */
package kd.tmc.bei.business.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 账户银企功能的预计开通日期判断结果：permit为真表示区间内尚未开通、不能查询
 */
public class AccountPredictDateResult {
    private DynamicObject accountBank;
    /**
     * Defaults to false until setPermit is called.
     */
    private boolean permit;
    private Date predictDate;

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }

    public boolean isPermit() {
        return permit;
    }

    public void setPermit(boolean permit) {
        this.permit = permit;
    }

    public Date getPredictDate() {
        return predictDate;
    }

    public void setPredictDate(Date predictDate) {
        this.predictDate = predictDate;
    }
}
