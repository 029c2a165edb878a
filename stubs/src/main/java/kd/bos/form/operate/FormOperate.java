// Host stand-in (Kingdee platform): an operation invoked on a form or list.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}
