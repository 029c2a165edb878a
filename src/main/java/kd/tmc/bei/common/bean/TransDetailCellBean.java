/*
 * Holds the recognized text of one table cell.
 */
package kd.tmc.bei.common.bean;

/**
 * 单元格
 */
public class TransDetailCellBean {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
