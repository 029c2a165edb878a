// Host stand-in (Kingdee platform): an operation column of an entry grid.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
