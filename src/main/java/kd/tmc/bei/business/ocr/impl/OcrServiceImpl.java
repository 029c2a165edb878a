/*
 * Sends file bytes to the OCR engine in one of two modes, table recognition or receipt
 * recognition, and copies the JSON reply's request, error, description and data fields into a
 * result bean. Both methods read the whole stream into memory through readAll before calling the
 * engine.
 */
package kd.tmc.bei.business.ocr.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.bei.common.constants.OcrReceiptBean;
import ocr.OcrEngine;

/**
 * OCR识别服务
 */
public class OcrServiceImpl {
    /**
     * 文件交OCR引擎做表格识别，返回各页表格
     *
     * @param in  文件
     * @param seq 本批文件中的序号
     */
    public OcrTransDetailBean getTransDetailBean(InputStream in, String seq) {
        // The reply is parsed as a JSON object; the data array is passed on as-is, without
        // interpretation.
        JSONObject answer = JSON.parseObject(OcrEngine.recognizeTables(readAll(in)));
        OcrTransDetailBean bean = new OcrTransDetailBean();
        bean.setRequestId(answer.getString("requestId"));
        // fastjson's getIntValue gives 0 when the key is absent, whereas the receipt variant keeps
        // the error code as a string.
        bean.setErrorCode(answer.getIntValue("errorCode"));
        bean.setDescription(answer.getString("description"));
        bean.setData(answer.getJSONArray("data"));
        return bean;
    }

    /**
     * 回单文件交OCR引擎识别，每张回单一条：错误信息或回单要素
     *
     * @param in         文件
     * @param uploadPath 文件在附件服务中的路径
     */
    public OcrReceiptBean getReceiptDetail(InputStream in, String uploadPath) {
        JSONObject answer = JSON.parseObject(OcrEngine.recognizeReceipts(readAll(in)));
        OcrReceiptBean bean = new OcrReceiptBean();
        bean.setErrorCode(answer.getString("errorCode"));
        bean.setDescription(answer.getString("description"));
        bean.setData(answer.getJSONArray("data"));
        return bean;
    }

    /**
     * Reads in 8 KB chunks. The stream is not closed here, so the caller keeps ownership of it.
     */
    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
