/*
 * Drives the edit form for the bei_serviceconfig record. When the form opens it loads the first
 * stored record, restores the password field from its encoded copy and runs the testconnect
 * operation. Operation hooks open the certificate upload dialogs, prepare the record before save,
 * and turn testconnect results into the two connection-status fields and the visibility of the
 * connect/unconnect controls. Uploaded certificates are downloaded from the attachment file
 * service, encoded with customerKey and kept in the *_tag fields. Edits to privatekey are mirrored
 * into customerprivatekey. customerKey is read in initialize, so every encode and decode here
 * relies on initialize having run first.
 */
package kd.tmc.bei.formplugin.serviceconfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.upload.UploadOption;
import kd.tmc.bei.common.resource.ServiceConfigResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.security.utils.HufuManager;
import kd.tmc.fbp.service.ebservice.security.utils.XOREncrypter;

public class ServiceConfigEdit extends AbstractBasePlugIn implements UploadListener {
    private static final Log logger = LogFactory.getLog(ServiceConfigEdit.class);
    /**
     * Primary keys that testconnect reports in its success list, one per connection target: 1
     * drives connectstatus and connect/unconnect, 2 drives connectstatus2 and connect2/unconnect2.
     */
    private static final Integer ID_CONFIG1 = 1;
    private static final Integer ID_CONFIG2 = 2;
    private static final String OLD_CONFIG_HYPERLINK = "oldconfighyperlink";
    /**
     * Key used by every encode and decode call in this plugin, so stored certificate and password
     * values are written and read back under the same key.
     */
    private String customerKey;

    @Override
    public void registerListener(EventObject e) {
        // The click listener on the old-config label is what lets click() open the old
        // configuration form.
        super.registerListener(e);
        Label oldConfigHyperlink = this.getControl(OLD_CONFIG_HYPERLINK);
        oldConfigHyperlink.addClickListener(this);
    }

    public void initialize() {
        // Both upload buttons report to upload(); their control keys double as the callback keys
        // passed to showUpload in beforeDoOperation.
        super.initialize();
        this.customerKey = HufuManager.getCustomerKey();
        Button btn = this.getControl("btn_upload");
        btn.addUploadListener(this);
        Button btn2 = this.getControl("btn_upload2");
        btn2.addUploadListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The organisation check applies only while no config record exists. In that case the
        // current org must exist and have fisbankroll set, or opening is cancelled with the
        // message; once a record exists, any org may open the form.
        super.preOpenForm(e);
        boolean hasServiceConfig = TmcDataServiceHelper.exists("bei_serviceconfig", new QFilter[0]);
        if (!hasServiceConfig) {
            DynamicObject currOrg = TmcOrgDataHelper.getCurrentOrg();
            if (currOrg == null || !currOrg.getBoolean("fisbankroll")) {
                e.setCancelMessage(ResManager.loadKDString("请切换组织职能为资金组织的业务单元后再进行此操作。",
                        "ServiceConfigEdit_1", "tmc-bei-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // An empty batchdownstrategy defaults to groupbybankinterface. The stored record is then
        // loaded and the connection tested.
        super.afterCreateNewData(e);
        if (EmptyUtil.isEmpty(this.getModel().getValue("batchdownstrategy"))) {
            logger.info("batchdownstrategy is null ");
            this.getModel().setValue("batchdownstrategy", "groupbybankinterface");
        } else {
            logger.info("batchdownstrategy is " + this.getModel().getValue("batchdownstrategy"));
        }
        this.loadData(true);
    }

    /**
     * Loads the first id returned by the bei_serviceconfig query into the model in place of the
     * new data. Called with true from afterCreateNewData and with false from refresh. With no
     * stored row, both connect indicators are hidden.
     */
    private void loadData(boolean invokeTestConnect) {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObjectCollection servConfInits = QueryServiceHelper.query("bei_serviceconfig", "id", null);
        if (servConfInits.size() > 0) {
            String id = servConfInits.get(0).getString("id");
            DynamicObject servConfInit = TmcDataServiceHelper.loadSingle(id, "bei_serviceconfig");
            model.load(servConfInit.getPkValue());
            try {
                // The decoded password is put into privatekey without marking the data changed, so
                // opening the form does not count as an edit.
                String password = servConfInit.getString("customerprivatekey");
                byte[] decodePW = XOREncrypter.decode(this.customerKey, password);
                TmcViewInputHelper.setValWithoutDataChanged(model, "privatekey", new String(decodePW));
            }catch (Exception ee){
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                StringBuilder expMessage = new StringBuilder();
                expMessage.append(new ServiceConfigResource().getMessage());
                expMessage.append(buf);
                try {
                    buf.close();
                } catch (IOException ioe) {
                    this.getView().showErrorNotification(ioe.getMessage());
                }
                if(EmptyUtil.isNotEmpty(expMessage)){
                    this.getView().showMessage(expMessage.toString());
                }
            }
            if (invokeTestConnect) {
                // Success is handled in afterDoOperation. Only an exception thrown here hides both
                // connect indicators and shows the connect-fail notification.
                try {
                    this.getView().invokeOperation("testconnect");
                } catch (Exception exception) {
                    this.connectFail();
                    this.connectFail2();
                    this.getView().showErrorNotification(new ServiceConfigResource().getConnectFail());
                }
            }
        } else {
            this.connectFail();
            this.connectFail2();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            // Both upload cases only open a single-file dialog limited to the certificate suffixes
            // and the size limit. The callback key picks the branch of upload() that handles the
            // file.
            case "upload":
                //弹出上传窗口
                UploadOption option = new UploadOption();
                option.setMultiple(false);
                option.setTitle(new ServiceConfigResource().getCustomerCaTitle());
                option.setSuffix(".p12,.cer,.pem,.crt,.pfx");
                option.setLimitSize(ServiceConfigResource.CUSTOMER_CA_LIMITSIZE);
                this.getView().showUpload(option, "btn_upload");
                break;
            case "upload2":
                //弹出上传窗口
                UploadOption publicCertOption = new UploadOption();
                publicCertOption.setMultiple(false);
                publicCertOption.setTitle(new ServiceConfigResource().getPublicCertTitle());
                publicCertOption.setSuffix(".p12,.cer,.pem,.crt,.pfx");
                publicCertOption.setLimitSize(ServiceConfigResource.CUSTOMER_CA_LIMITSIZE);
                this.getView().showUpload(publicCertOption, "btn_upload2");
                break;
            case "save":
                String privateKey = (String) this.getModel().getValue("privatekey");
                // An empty privatekey cancels the save with an error, yet the remaining steps of
                // this case still run on the model.
                if (StringUtils.isEmpty(privateKey)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("安全配置的客户私钥密码不能为空。",
                            "ServiceConfigEdit_0", "tmc-bei-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                //银企官方公钥
                String defaultPublicCaContext = getDefaultPublicCaContext();
                this.getModel().setValue("publiccaname", "ebg_formal.cer");
                this.getModel().setValue("publiccafile_tag", defaultPublicCaContext);
                //银企平台验证开关为 '否' 时，清空‘appscope_entity’里的数据
                Boolean isenable = (Boolean) this.getModel().getValue("isenable");
                Boolean isenable2 = (Boolean) this.getModel().getValue("isenable2");
                DynamicObjectCollection scopeEntry = this.getModel().getEntryEntity("appscope_entity");
                // Scope rows are cleared only when isenable2 is on and isenable is off.
                if (isenable2 && !isenable && scopeEntry.size() > 0) {
                    this.getModel().deleteEntryData("appscope_entity");
                }
                // 租户号赋值
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "tenantid", RequestContext.get().getTenantId());
                break;
            default:
                break;
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult result;
        switch (key) {
            case "save":
                // Clears the dirty flag so that values set during save do not leave the form
                // looking unsaved.
                this.getModel().setDataChanged(false);
                break;
            case "testconnect":
                result = args.getOperationResult();
                List<Object> successPkIds = result.getSuccessPkIds();
                // Example: a successful result with [1] sets connectstatus to "1", shows connect
                // and hides unconnect; connectFail2 hides connect2, and a success notification
                // follows. A successful result with an empty list hides both connect controls and
                // shows a tip. A failed result or a null list sets both statuses to "0".
                if (result.isSuccess() && successPkIds != null) {
                    logger.info("successPkIds:{}", successPkIds);
                    if (successPkIds.contains(ID_CONFIG1)) {
                        logger.info("___" + "独立版银企云连接成功");
                        this.getModel().setValue("connectstatus", "1");
                        this.getView().setVisible(false, new String[]{"unconnect"});
                        this.getView().setVisible(true, new String[]{"connect"});
                    } else {
                        this.connectFail();
                    }
                    if (successPkIds.contains(ID_CONFIG2)) {
                        logger.info("___" + "星瀚-银企云连接成功");
                        this.getModel().setValue("connectstatus2", "1");
                        this.getView().setVisible(false, new String[]{"unconnect2"});
                        this.getView().setVisible(true, new String[]{"connect2"});
                    } else {
                        this.connectFail2();
                    }
                    if (successPkIds.contains(ID_CONFIG1) && successPkIds.contains(ID_CONFIG2)) {
                        logger.info("银企独立版银企云和银企星瀚-银企云都连通成功 result.getMessage()：{}", result.getMessage());
                        this.getView().showSuccessNotification(result.getMessage(), 2000);
                    } else if ((successPkIds.contains(ID_CONFIG1) && !successPkIds.contains(ID_CONFIG2)) || (!successPkIds.contains(ID_CONFIG1) && successPkIds.contains(ID_CONFIG2))) {
                        this.getView().showSuccessNotification(result.getMessage(), 2000);
                    } else {
                        // 独立版和星瀚-银企云都没有连接成功
                        logger.info("银企独立版银企云和银企星瀚-银企云 有一个成功或者都没成功 result.getMessage()：{}", result.getMessage());
                        this.getView().showTipNotification(result.getMessage());
                    }
                } else {
                    logger.info("连接失败，result.isSuccess:{} successPkIds:{}", result.isSuccess(), successPkIds);
                    this.getModel().setValue("connectstatus", "0");
                    this.getModel().setValue("connectstatus2", "0");
                    this.connectFail();
                    this.connectFail2();
                    this.getView().showErrorNotification(result.getMessage());
                }
                break;
            case "refresh":
                // Refresh reloads the record without testing the connection again.
                this.loadData(false);
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String hyperlinkKey = ((Control) evt.getSource()).getKey();
        // Only the old-config hyperlink reacts; it opens bei_serviceconfig_old in a new main tab.
        if (OLD_CONFIG_HYPERLINK.equals(hyperlinkKey)) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("bei_serviceconfig_old");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * publiccafile_tag in bei_servicecfgdefaultca holds comma-separated signed byte values; for
     * example "48,-126,5" becomes {48, -126, 5}. Each value must fit -128..127, or Byte.parseByte
     * throws NumberFormatException. The bytes are encoded under customerKey, like uploaded
     * certificates.
     */
    private String getDefaultPublicCaContext() {
        //银企官方公钥
        DynamicObjectCollection defaultCas = QueryServiceHelper.query("bei_servicecfgdefaultca", "id,publiccafile_tag", null);
        if (defaultCas.size() > 0) {
            String publicCaFile = defaultCas.get(0).getString("publiccafile_tag");
            String[] publicCaArr = publicCaFile.split(",");
            byte[] bytes = new byte[publicCaArr.length];
            for (int i = 0; i < publicCaArr.length; i++) {
                bytes[i] = Byte.parseByte(publicCaArr[i]);
            }
            return XOREncrypter.encode(this.customerKey, bytes);
        }
        return "";
    }

    public void upload(UploadEvent evt) {
        // More than one file is rejected with an error and nothing is stored.
        if (evt.getUrls().length > 1) {
            this.getView().showErrorNotification(new ServiceConfigResource().getUploadErrorMessage());
            return;
        }
        if (evt.getCallbackKey().equals("btn_upload")) {
            // Each url entry is a map with name and url. The raw url goes to cafile, the file is
            // downloaded into memory, and its encoded bytes go to cafile_tag with the name in
            // customerca.
            LinkedHashMap linkedHashMap = (LinkedHashMap) evt.getUrls()[0];
            Object fileName = linkedHashMap.get("name");
            this.getModel().setValue("cafile", linkedHashMap.get("url"));
            String url = linkedHashMap.get("url").toString();
            OutputStream bos = new ByteArrayOutputStream();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            fileService.download(url, bos, "httpclient");
            byte[] byteArray = ((ByteArrayOutputStream) bos).toByteArray();
            String fileContent = XOREncrypter.encode(customerKey, byteArray);
            this.getModel().setValue("customerca", fileName);
            this.getModel().setValue("cafile_tag", fileContent);
        } else if (evt.getCallbackKey().equals("btn_upload2")) {
            // Same steps as the first branch, but writing publiccafile, publiccaname and
            // publiccafile_tag.
            LinkedHashMap linkedHashMap = (LinkedHashMap) evt.getUrls()[0];
            Object fileName = linkedHashMap.get("name");
            this.getModel().setValue("publiccafile", linkedHashMap.get("url"));
            String url = linkedHashMap.get("url").toString();
            OutputStream bos = new ByteArrayOutputStream();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            fileService.download(url, bos, "httpclient");
            byte[] byteArray = ((ByteArrayOutputStream) bos).toByteArray();
            String fileContent = XOREncrypter.encode(customerKey, byteArray);
            this.getModel().setValue("publiccaname", fileName);
            this.getModel().setValue("publiccafile_tag", fileContent);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, for both the row index and the new
        // value.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        // Each non-null privatekey edit is encoded into customerprivatekey, the field that
        // loadData decodes.
        if ((newValue != null) && ("privatekey".equals(key))) {
            this.getModel().setValue("customerprivatekey", XOREncrypter.encode(customerKey, newValue.toString()));
        }
        if ("isenable2".equals(key)) {
            // Turning isenable2 off forces isopenapi off; turning it on leaves isopenapi as it
            // was.
            if (newValue != null && !(boolean) newValue) {
                this.getModel().setValue("isopenapi", false);
            }
        }
        // A non-null e_bankcgno edit stamps the current user id and the time onto the same entry
        // row.
        if ("e_bankcgno".equals(key)) {
            if(newValue!=null) {
                this.getModel().setValue("e_lastupdater", Long.parseLong(RequestContext.get().getUserId()), rowIndex);
                this.getModel().setValue("e_lastupdate", new Date(), rowIndex);
            }

        }
    }


    /**
     * Hides only connect; the visibility of unconnect is not changed here.
     */
    private void connectFail() {
        this.getView().setVisible(false, new String[]{"connect"});
    }


    /**
     * Hides only connect2, matching connectFail for the second connection.
     */
    private void connectFail2() {
        this.getView().setVisible(false, new String[]{"connect2"});
    }

}
