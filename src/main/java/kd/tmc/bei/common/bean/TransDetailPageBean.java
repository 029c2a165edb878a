/*
 * One recognized page: header text, footer text and its tables, stored as an Object list.
 */
package kd.tmc.bei.common.bean;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 一页：表头文本、表格、表尾文本
 * （JSON对象的列表，反序列化时元素为JSONObject）
 */
public class TransDetailPageBean {
    private List<Object> tableData;
    private String tableHeader;
    private String tableEnds;

    public List<Object> getTableData() {
        return tableData;
    }

    /**
     * Copies the given list so the bean owns its own list. Passing null throws a
     * NullPointerException.
     */
    public void setTableData(List<JSONObject> tableData) {
        this.tableData = new ArrayList<>(tableData);
    }

    public String getTableHeader() {
        return tableHeader;
    }

    public void setTableHeader(String tableHeader) {
        this.tableHeader = tableHeader;
    }

    public String getTableEnds() {
        return tableEnds;
    }

    public void setTableEnds(String tableEnds) {
        this.tableEnds = tableEnds;
    }
}
