package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 资金单据编辑插件基类
 */
public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
