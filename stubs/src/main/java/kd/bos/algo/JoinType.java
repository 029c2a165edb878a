// Host stand-in (Kingdee platform): how a data set join treats rows without a match.
package kd.bos.algo;

public enum JoinType {
    LEFT
}
