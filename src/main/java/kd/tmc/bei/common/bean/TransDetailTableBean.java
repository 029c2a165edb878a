/*
 * One recognized table, held as rows of cells.
 */
package kd.tmc.bei.common.bean;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 一个表格：行、单元格
 * （JSON对象的列表，反序列化时元素为JSONObject）
 */
public class TransDetailTableBean {
    private List<List<Object>> cell;

    public List<List<Object>> getCell() {
        return cell;
    }

    /**
     * Builds a fresh outer list and copies each row, so neither level is shared with the caller. A
     * null list or null row throws.
     */
    public void setCell(List<List<JSONObject>> cell) {
        this.cell = new ArrayList<>();
        for (List<JSONObject> row : cell) {
            this.cell.add(new ArrayList<>(row));
        }
    }
}
