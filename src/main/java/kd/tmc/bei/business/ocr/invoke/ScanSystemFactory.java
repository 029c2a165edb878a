/*
 * Creates a new scan service on each call, with no caching or shared state.
 */
package kd.tmc.bei.business.ocr.invoke;

import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;

/**
 * 影像系统服务
 */
public class ScanSystemFactory {
    public static ScanServiceImpl getScanService() {
        return new ScanServiceImpl();
    }
}
