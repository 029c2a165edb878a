// Host stand-in (Kingdee platform): the level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
