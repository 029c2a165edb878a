/*
 * Drives the bank agent payment list through the host console. Setup seeds one org, a currency
 * with two-decimal precision and two bills, 701 encrypted and 702 not, then opens the list. The
 * single test walks double-click opening, list operations with their messages, the push form's
 * parameters and a list export captured from Host.out.
 */
package kd.tmc.bei.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Console;
import kd.bos.host.Host;

class BankAgentPayTest {
    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        run("user 1 100",
                "data bos_org {\"id\": 100, \"name\": \"HQ\"}",
                "data bd_currency {\"id\": 7, \"name\": \"CNY\", \"sign\": \"¥\", \"amtprecision\": 2}",
                "data bei_bankagentpay {\"id\": 701, \"billno\": \"AP701\", \"company\": 100, \"currency\": 7, \"isencryption\": true, \"paystate\": \"PS\", \"entrys\": [{\"recaccountname\": \"A\", \"recaccountbank\": \"6222020200001234\", \"recamount\": 100, \"e_paystate\": \"TS\"}]}",
                "data bei_bankagentpay {\"id\": 702, \"billno\": \"AP702\", \"company\": 100, \"currency\": 7, \"isencryption\": false, \"paystate\": \"TS\", \"entrys\": [{\"recaccountname\": \"B\", \"recaccountbank\": \"62220001\", \"recamount\": 50.5, \"e_paystate\": \"TS\"}]}",
                "list bei_bankagentpay");
    }

    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    private static String lastMessage() {
        return Host.messages().get(Host.messages().size() - 1);
    }

    @Test
    void billsOpenInViewStatusOperationsRefreshWithTheirMessagesAndExportMasksEncryptedRows() {
        run("dblclick 701");
        // Double-clicking a row opens the bill in view status, not in edit status.
        assertEquals(OperationStatus.VIEW, Host.current().getFormShowParameter().getStatus());
        // The bill is closed back to the list so that both bills can be selected for the list
        // operations.
        run("close", "select 701 702", "op bitback");
        assertEquals("success: 打回成功。", lastMessage());
        run("op commitbe");
        assertEquals("success: 提交银企成功。", lastMessage());
        run("op updatestatpush");
        assertEquals("bei_statpushtpl", Host.current().getFormShowParameter().getFormId());
        List<Map<String, Object>> pushDatas = Host.current().getFormShowParameter().getCustomParam("pushdatas");
        // The first push entry carries bill 701's header pay state.
        assertEquals("PS", pushDatas.get(0).get("paystate"));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Host.out is assigned only now, so the captured bytes hold just what the export writes;
        // autoflush keeps them current.
        Host.out = new PrintStream(written, true);
        run("close", "op exportlist");
        String export = new String(written.toByteArray(), StandardCharsets.UTF_8);
        // For the encrypted bill, the account keeps its first and last four digits and the amount
        // becomes a fixed mask.
        assertTrue(export.contains("\"recaccountname\":\"A\",\"enc_recaccountbank\":\"6222****1234\",\"enc_recamountfake\":\"**.**\""));
        // For the plain bill, 50.5 is shown with the currency sign at the two decimals set by
        // amtprecision.
        assertTrue(export.contains("\"recaccountname\":\"B\",\"enc_recaccountbank\":\"62220001\",\"enc_recamountfake\":\"¥50.50\""));
    }
}
