/*
 * Thin wrapper over the imaging system. Each call logs in with the given client id and secret to
 * obtain a session, then either builds a fast-scan page address or downloads image bytes. No
 * session is reused between calls.
 */
package kd.tmc.bei.business.ocr.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import imaging.ImageSystem;

/**
 * 影像系统：以配置的客户端登录，取快速扫描页面、下载回单影像
 */
public class ScanServiceImpl {
    /**
     * 用户的快速扫描页面地址
     */
    public String getScanSystem(String clientId, String clientSecret, String imageUrl, String userPhone) {
        // Logs in first; the session it returns is passed along to build the user's scan page
        // address.
        return ImageSystem.fastScanUrl(imageUrl, ImageSystem.login(clientId, clientSecret), userPhone);
    }

    /**
     * 下载影像系统中的回单影像
     */
    public static InputStream getImage(String clientId, String clientSecret, String imageUrl, String userPhone, String fileServerUrl) {
        // The downloaded bytes are held in memory and returned as a stream.
        return new ByteArrayInputStream(ImageSystem.image(ImageSystem.login(clientId, clientSecret), fileServerUrl));
    }
}
