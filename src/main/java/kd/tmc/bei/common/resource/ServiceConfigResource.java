/*
 * Holds the size cap for uploaded certificate files, 2 * 1024 * 1024 = 2,097,152 bytes. It also
 * returns the localized texts of the service configuration, read from the tmc-bei-common resource.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企互联安全配置（bei_serviceconfig）的提示文本
 */
public class ServiceConfigResource {
    /**
     * 证书文件大小上限（字节）
     */
    public static final int CUSTOMER_CA_LIMITSIZE = 2 * 1024 * 1024;

    /**
     * Returns the text asking the user to re-enter the customer private-key password after its
     * decryption fails.
     */
    public String getMessage() {
        return ResManager.loadKDString("客户私钥密码解密失败，请重新录入。", "ServiceConfigResource_0", "tmc-bei-common");
    }

    public String getConnectFail() {
        return ResManager.loadKDString("银企云连接失败。", "ServiceConfigResource_1", "tmc-bei-common");
    }

    public String getCustomerCaTitle() {
        return ResManager.loadKDString("上传客户证书", "ServiceConfigResource_2", "tmc-bei-common");
    }

    public String getPublicCertTitle() {
        return ResManager.loadKDString("上传银企公钥证书", "ServiceConfigResource_3", "tmc-bei-common");
    }

    /**
     * Text for the case where more than one certificate file is uploaded at once.
     */
    public String getUploadErrorMessage() {
        return ResManager.loadKDString("只能上传一个证书文件。", "ServiceConfigResource_4", "tmc-bei-common");
    }
}
