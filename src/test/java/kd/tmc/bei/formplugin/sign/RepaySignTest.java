/*
 * Exercises the failed-repayment operation (repay) on bank payment, transfer and agent-payment
 * bills, which ends in a signing step. Setup loads two orgs and three accounts, of which 41 and 45
 * have a bank interface. It sets org 100's repay sign step to submit and loads five payment bills;
 * bill 805 already points back to 804 through lastsourcebillid. Repay clones each chosen bill with
 * that back-pointer set and opens fbp_sign with the clone ids grouped by operation, and "sign"
 * completes it. cloneOf finds a clone through the back-pointer. The tests cover a refusal, a
 * partial result, a guarded status update and the copying of agent-bill rows.
 */
package kd.tmc.bei.formplugin.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.host.Store;

class RepaySignTest {
    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        // With "signstep_repay submit" for org 100, HQ's clones go through submit. Org 200 has no
        // setting, and the first test shows its clones going through audit.
        run("user 1 100",
                "data bos_org {\"id\": 100, \"name\": \"HQ\"}",
                "data bos_org {\"id\": 200, \"name\": \"SH\"}",
                "data bd_accountbanks {\"id\": 41, \"company\": 100, \"issetbankinterface\": true}",
                "data bd_accountbanks {\"id\": 42, \"company\": 100}",
                "data bd_accountbanks {\"id\": 45, \"company\": 200, \"issetbankinterface\": true}",
                "param bei 100 signstep_repay submit",
                "data bei_bankpaybill {\"id\": 801, \"billno\": \"BP801\", \"billstatus\": \"C\", \"company\": 100, \"accountbank\": 41, \"amount\": 1000, \"srcbilltype\": \"cas_paybill\", \"bankpaystate\": \"TF\"}",
                "data bei_bankpaybill {\"id\": 802, \"billno\": \"BP802\", \"billstatus\": \"C\", \"company\": 200, \"accountbank\": 45, \"amount\": 2000, \"srcbilltype\": \"cas_paybill\", \"bankpaystate\": \"PS\"}",
                "data bei_bankpaybill {\"id\": 803, \"billno\": \"BP803\", \"billstatus\": \"C\", \"company\": 100, \"accountbank\": 42, \"amount\": 300, \"srcbilltype\": \"cas_paybill\", \"bankpaystate\": \"TF\"}",
                "data bei_bankpaybill {\"id\": 804, \"billno\": \"BP804\", \"billstatus\": \"C\", \"company\": 100, \"accountbank\": 41, \"amount\": 400, \"bankpaystate\": \"TF\"}",
                "data bei_bankpaybill {\"id\": 805, \"billno\": \"BP805\", \"billstatus\": \"C\", \"company\": 100, \"accountbank\": 41, \"amount\": 400, \"bankpaystate\": \"TS\", \"lastsourcebillid\": 804}");
    }

    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    private static String lastMessage() {
        return Host.messages().get(Host.messages().size() - 1);
    }

    private static DynamicObject cloneOf(String entity, long sourceId) {
        // Gives the first bill of the entity whose lastsourcebillid equals the source id, or null
        // when no bill points back to it.
        return Store.all(entity).stream().filter(b -> b.getLong("lastsourcebillid") == sourceId).findFirst().orElse(null);
    }

    @Test
    void repaySignsTheClonesAtSubmitOrAuditByOrgAndSendsThoseWithABankInterface() {
        // Bill 804 already has clone 805, so repay is refused with an exception and 804 keeps
        // status C.
        run("list bei_bankpaybill", "select 804");
        KDBizException refused = assertThrows(KDBizException.class, () -> run("op repay"));
        assertEquals("已有失败重付单据, 不允许再次失败重付。", refused.getMessage());
        assertEquals("C", Store.load("bei_bankpaybill", 804).getString("billstatus"));
        // Bills 801 and 803 belong to HQ and 802 to SH. The signdata custom param maps "submit" to
        // HQ's clone ids in selection order and "audit" to SH's.
        run("select 801 802 803", "op repay");
        assertEquals("fbp_sign", Host.current().getFormShowParameter().getFormId());
        // the data signed names the operation each clone goes through: HQ's are submitted, SH's audited
        Map<String, List<Object>> signData = SerializationUtils.fromJsonString(Host.current().getFormShowParameter().getCustomParam("signdata"), Map.class);
        assertEquals(Arrays.asList(cloneOf("bei_bankpaybill", 801).getPkValue(), cloneOf("bei_bankpaybill", 803).getPkValue()), signData.get("submit"));
        assertEquals(Arrays.asList(cloneOf("bei_bankpaybill", 802).getPkValue()), signData.get("audit"));
        run("sign");
        assertEquals("success: 失败重付成功。", lastMessage());
        // After signing, every source bill moves to status R.
        for (long id : new long[]{801, 802, 803}) {
            assertEquals("R", Store.load("bei_bankpaybill", id).getString("billstatus"));
        }
        // HQ's clone of 801 stops at B (submitted) while SH's clone of 802 reaches C (audited). Of
        // the HQ clones, only 801's, on interface account 41, is sent to the bank; 803 is on
        // account 42, which has no interface.
        assertEquals("B", cloneOf("bei_bankpaybill", 801).getString("billstatus"));
        assertEquals("C", cloneOf("bei_bankpaybill", 802).getString("billstatus"));
        assertTrue(cloneOf("bei_bankpaybill", 801).getBoolean("iscommitbe"));
        assertFalse(cloneOf("bei_bankpaybill", 803).getBoolean("iscommitbe"));
        // transfer bills: their own plugin signs at audit and sends all
        run("data bei_banktransupbill {\"id\": 901, \"billstatus\": \"C\", \"company\": 100, \"accountbank\": 42, \"paystate\": \"TF\"}",
                "list bei_banktransupbill", "select 901", "op repay", "sign");
        // This clone is on account 42, which has no interface, yet it is marked sent, unlike the
        // payment clone of 803.
        assertEquals("C", cloneOf("bei_banktransupbill", 901).getString("billstatus"));
        assertTrue(cloneOf("bei_banktransupbill", 901).getBoolean("iscommitbe"));
    }

    @Test
    void aRepayThatFailsForSomeBillsSignsTheOthers() {
        // Transfer 901 failed (TF) and 902 succeeded (TS), and both are selected before repay is
        // simulated.
        run("data bei_banktransupbill {\"id\": 901, \"billstatus\": \"C\", \"company\": 100, \"accountbank\": 41, \"paystate\": \"TF\"}",
                "data bei_banktransupbill {\"id\": 902, \"billstatus\": \"C\", \"company\": 100, \"accountbank\": 41, \"paystate\": \"TS\"}",
                "list bei_banktransupbill", "select 901 902");
        // Firing afterDoOperation directly, with a result that reports failure but lists 901 as
        // successful, stands in for a repay that worked for only some bills. Signing must still go
        // on for those bills.
        OperationResult partly = new OperationResult();
        partly.setSuccess(false);
        partly.getSuccessPkIds().add(901L);
        Host.current().fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("repay", "donothing", OperateOption.create()), "repay", partly)));
        run("sign");
        assertEquals("success: 失败重付成功。", lastMessage());
        assertEquals("C", cloneOf("bei_banktransupbill", 901).getString("billstatus"));
        // Only 901 gets a clone; 902 has none, so cloneOf returns null.
        assertNull(cloneOf("bei_banktransupbill", 902));
    }

    @Test
    void guardedUpdateRefusesWhenABillChangedMeanwhileAndRollsBackTheOthers() {
        // Bill 803 is reloaded as TS after the list was opened, so the state the list shows is
        // stale when repay runs its guarded update.
        run("list bei_bankpaybill",
                "data bei_bankpaybill {\"id\": 803, \"billno\": \"BP803\", \"billstatus\": \"C\", \"company\": 100, \"accountbank\": 42, \"amount\": 300, \"bankpaystate\": \"TS\"}",
                "select 801 803");
        // The refusal also rolls back 801: its status stays C, its payunique stays unset and no
        // clone is added, so the store keeps only the five seeded bills.
        KDBizException refused = assertThrows(KDBizException.class, () -> run("op repay"));
        assertEquals("单据状态已更新，请刷新最新状态再进行后续操作。", refused.getMessage());
        assertEquals("C", Store.load("bei_bankpaybill", 801).getString("billstatus"));
        assertNull(Store.load("bei_bankpaybill", 801).get("payunique"));
        assertEquals(5, Store.all("bei_bankpaybill").size());
    }

    @Test
    void theCloneOfAPartlyPaidAgentBillHoldsItsFailedRowsAndPointsBackToIt() {
        // Agent bill 701 is partly paid (PS): row A is paid (TS) and row B failed (TF). Repay is
        // carried through to signing.
        run("data bei_bankagentpay {\"id\": 701, \"billno\": \"AP701\", \"billstatus\": \"C\", \"company\": 200, \"accountbank\": 45, \"amount\": 300, \"paystate\": \"PS\", \"entrys\": [{\"recaccountname\": \"A\", \"recamount\": 100, \"e_paystate\": \"TS\"}, {\"recaccountname\": \"B\", \"recamount\": 200, \"e_paystate\": \"TF\"}]}",
                "list bei_bankagentpay", "select 701", "op repay", "sign");
        DynamicObject source = Store.load("bei_bankagentpay", 701);
        // The source's payunique becomes its own id, while the clone's is -1.
        assertEquals(701L, source.get("payunique"));
        DynamicObject clone = cloneOf("bei_bankagentpay", 701);
        // a new bill with a row of its own beside its source
        assertEquals(2, Store.all("bei_bankagentpay").size());
        // The copied row gets a primary key of its own instead of sharing the source row's.
        assertNotEquals(source.getDynamicObjectCollection("entrys").get(1).getPkValue(), clone.getDynamicObjectCollection("entrys").get(0).getPkValue());
        // The clone's billno and paystate are cleared, while company stays 200.
        assertNull(clone.get("billno"));
        assertNull(clone.get("paystate"));
        assertEquals(-1L, clone.get("payunique"));
        assertEquals(200L, clone.getLong("company"));
        // The clone is sent to the bank (its account 45 has an interface) and is not marked
        // isbankbillaudit.
        assertTrue(clone.getBoolean("iscommitbe"));
        assertFalse(clone.getBoolean("isbankbillaudit"));
        // The amount becomes 200, the recamount of B, the only row copied, rather than the
        // source's 300.
        assertEquals(0, new BigDecimal(200).compareTo(clone.getBigDecimal("amount")));
        List<String> rows = clone.getDynamicObjectCollection("entrys").stream().map(r -> r.getString("recaccountname")).collect(Collectors.toList());
        assertEquals(1, rows.size());
        assertEquals("B", rows.get(0));
        // The copied row carries no e_paystate, so it starts with no pay state.
        assertNull(clone.getDynamicObjectCollection("entrys").get(0).get("e_paystate"));
    }
}
