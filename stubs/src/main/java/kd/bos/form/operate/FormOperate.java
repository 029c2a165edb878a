// Host stand-in (Kingdee platform): an operation invoked on a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }

    public OperateOption getOption() {
        return option;
    }
}
