// Host stand-in (Kingdee platform): how grave an operation's or validation's message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
