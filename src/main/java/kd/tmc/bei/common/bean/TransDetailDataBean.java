/*
 * Holds the recognized pages of one document.
 */
package kd.tmc.bei.common.bean;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 识别数据：各页
 * （JSON对象的列表，反序列化时元素为JSONObject）
 */
public class TransDetailDataBean {
    private List<Object> pageData;

    public List<Object> getPageData() {
        return pageData;
    }

    /**
     * Copies the incoming list into a new ArrayList, so later changes to the caller's list don't
     * show here. A null argument throws.
     */
    public void setPageData(List<JSONObject> pageData) {
        this.pageData = new ArrayList<>(pageData);
    }
}
