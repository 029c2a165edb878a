// Host stand-in (Kingdee platform): an operation invoked on a form or list, with the option it runs with.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String type, OperateOption option) {
        super(operateKey, type);
        setOption(option);
    }
}
