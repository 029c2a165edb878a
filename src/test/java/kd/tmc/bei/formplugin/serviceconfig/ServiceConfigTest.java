/*
 * Drives the service configuration form through the console host and checks what it stores. Setup
 * loads a funds org, a non-funds org and a default certificate record. The first test follows a
 * first setup from start to finish: the guard on opening, certificate uploads, the save check on
 * the key password, the defaults filled in on save, the connection test and the link to the older
 * form. The second test checks that the key password is stored encoded and is read back decoded.
 */
package kd.tmc.bei.formplugin.serviceconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.tmc.fbp.service.ebservice.security.utils.HufuManager;
import kd.tmc.fbp.service.ebservice.security.utils.XOREncrypter;

class ServiceConfigTest {
    @BeforeEach
    void data() {
        // The host is reset before any data is loaded, so each test sees only the rows below and
        // its own messages.
        Host.reset();
        Host.out = null;
        // Org 100 has fisbankroll true, so the form accepts it; org 300 has it false and is
        // refused on opening. The default record's tag of bytes 1, 2, -3 is what a saved record's
        // bank certificate comes from.
        run("data bos_org {\"id\": 100, \"number\": \"HQ\", \"fisbankroll\": true}",
                "data bos_org {\"id\": 300, \"number\": \"SALES\", \"fisbankroll\": false}",
                "data bei_servicecfgdefaultca {\"id\": 1, \"publiccafile_tag\": \"1,2,-3\"}");
    }

    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    private static String lastMessage() {
        // Takes the newest host message; with no messages at all the index is -1 and the get
        // throws.
        return Host.messages().get(Host.messages().size() - 1);
    }

    @Test
    void firstSetupInAFundsOrgWithCertificatesAndKey() throws Exception {
        // Opening as a user of org 300 posts the funds-org tip and no view, so only the second
        // open, in org 100, gives the view used below.
        run("user 1 300", "open bei_serviceconfig");
        assertEquals("tip: 请切换组织职能为资金组织的业务单元后再进行此操作。", lastMessage());
        run("user 1 100", "open bei_serviceconfig");
        FormView view = Host.current();
        assertEquals("groupbybankinterface", view.getModel().getValue("batchdownstrategy"));
        assertFalse(view.isVisible("connect"));

        // The .txt upload leaves customerca null. The .cer upload sets the name, and its raw bytes
        // are kept XOR-encoded with the customer key in cafile_tag, which the decode below turns
        // back into the file's bytes.
        run("op upload", "upload examples/serviceconfig.txt");
        assertNull(view.getModel().getValue("customerca"));
        run("upload examples/serviceconfig/client.cer");
        assertEquals("client.cer", view.getModel().getValue("customerca"));
        byte[] cert = Files.readAllBytes(Paths.get("examples/serviceconfig/client.cer"));
        assertArrayEquals(cert, XOREncrypter.decode(HufuManager.getCustomerKey(), (String) view.getModel().getValue("cafile_tag")));
        run("op upload2", "upload examples/serviceconfig/bank.crt");
        assertEquals("bank.crt", view.getModel().getValue("publiccaname"));

        run("op save");
        // Without a key password the save posts an error and the entity gets no primary key, so
        // nothing reached the store.
        assertEquals("error: 安全配置的客户私钥密码不能为空。", lastMessage());
        assertNull(view.getModel().getDataEntity().getPkValue());
        run("set privatekey \"k1\"", "op save");
        DynamicObject saved = Store.all("bei_serviceconfig").get(0);
        // Even though bank.crt was uploaded, the stored record carries ebg_formal.cer and the
        // default record's bytes, re-encoded with the customer key.
        assertEquals("ebg_formal.cer", saved.getString("publiccaname"));
        assertArrayEquals(new byte[]{1, 2, -3}, XOREncrypter.decode(HufuManager.getCustomerKey(), saved.getString("publiccafile_tag")));
        assertEquals("tenant", saved.getString("tenantid"));

        run("op testconnect");
        // The connection test posts an empty tip and leaves both connect panels hidden.
        assertEquals("tip: ", lastMessage());
        assertFalse(view.isVisible("connect"));
        assertFalse(view.isVisible("connect2"));
        run("click oldconfighyperlink");
        assertEquals("bei_serviceconfig_old", Host.current().getFormShowParameter().getFormId());
    }

    @Test
    void privateKeyIsStoredEncodedAndShownDecoded() {
        // The form is closed after saving, so the reopen below loads the record from the store and
        // not from the live model.
        run("user 1 100", "open bei_serviceconfig", "set privatekey \"Secret-密钥\"", "op save", "close");
        DynamicObject saved = Store.all("bei_serviceconfig").get(0);
        // The plain field is not persisted, and customerprivatekey holds an encoded value rather
        // than the typed text.
        assertNull(saved.get("privatekey"));
        assertNotEquals("Secret-密钥", saved.getString("customerprivatekey"));
        run("open bei_serviceconfig");
        assertEquals("Secret-密钥", Host.current().getModel().getValue("privatekey"));
        // Decoding the password into the field on load leaves the model unchanged.
        assertFalse(Host.current().getModel().getDataChanged());
    }
}
