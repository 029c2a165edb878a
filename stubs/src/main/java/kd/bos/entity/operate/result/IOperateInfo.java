// Host stand-in (Kingdee platform): a message of an operation about one of its records.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
