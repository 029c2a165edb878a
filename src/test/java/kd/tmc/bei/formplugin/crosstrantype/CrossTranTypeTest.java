/*
 * Drives the bei_crosstrantype form through Console script commands and checks its behaviour from
 * outside. It checks which entry rows are built from the enabled bei_crosstranfield records, which
 * cells each field type locks, what the value pickers write back, and how enabling from the list
 * checks its selection. Each test starts from the state built in open(): the host is reset, one
 * bd_currency, one bos_entityobject and five field definitions (one disabled) are seeded, and a
 * new form is opened. Tests that save and reopen must reassign view, because the helpers read
 * through that field.
 */
package kd.tmc.bei.formplugin.crosstrantype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Console;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class CrossTranTypeTest {
    /**
     * The form under test, which value() reads through; it goes stale after a close, so tests that
     * reopen the record reassign it from Host.current().
     */
    private FormView view;

    @BeforeEach
    void open() {
        Host.reset();
        Host.out = null;
        // Field 15 has enable "0", so only fields 11–14 should become rows (the count of 4 below).
        // Field 13 is an F7 whose basedatatype points at bos_entityobject 1, numbered bd_currency,
        // where USD is record 8.
        run("data bos_entityobject {\"id\": 1, \"number\": \"bd_currency\"}",
                "data bd_currency {\"id\": 8, \"number\": \"USD\", \"enable\": \"1\"}",
                "data bei_crosstranfield {\"id\": 11, \"number\": \"rate\", \"name\": \"汇率\", \"fieldtype\": \"DECIMAL\", \"issee\": true, \"enable\": \"1\"}",
                "data bei_crosstranfield {\"id\": 12, \"number\": \"trantype\", \"name\": \"交易类型\", \"fieldtype\": \"COMBOX\", \"comboxvalue\": \"A:货物,B:服务\", \"enable\": \"1\"}",
                "data bei_crosstranfield {\"id\": 13, \"number\": \"paycurrency\", \"name\": \"付款币别\", \"fieldtype\": \"F7\", \"issee\": true, \"basedatatype\": {\"$entity\": \"bos_entityobject\", \"id\": 1}, \"enable\": \"1\"}",
                "data bei_crosstranfield {\"id\": 14, \"number\": \"isbond\", \"name\": \"是否保税\", \"fieldtype\": \"BOOL\", \"enable\": \"1\"}",
                "data bei_crosstranfield {\"id\": 15, \"number\": \"old\", \"name\": \"停用\", \"fieldtype\": \"TEXT\", \"enable\": \"0\"}",
                "open bei_crosstrantype");
        // Opening makes the form current; capture it now, since later commands may make other
        // pages current.
        view = Host.current();
    }

    /**
     * Runs the script lines in order; each line relies on the page and data state left by the
     * lines before it.
     */
    private static void run(String... lines) {
        for (String line : lines) {
            Console.run(line);
        }
    }

    /**
     * Reads an entry cell by field key and zero-based row index from the current view's model.
     */
    private Object value(String field, int row) {
        return view.getModel().getValue(field, row);
    }

    /**
     * Returns the newest host message, or null when none has been shown, so a test can assert on
     * the latest tip.
     */
    private String lastMessage() {
        List<String> messages = Host.messages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Test
    void newRecordGetsARowPerEnabledFieldLockedByType() {
        // Rows follow the seeded field order: 0 rate (DECIMAL), 1 trantype (COMBOX), 2 paycurrency
        // (F7), 3 isbond (BOOL).
        List<DynamicObject> rows = view.getModel().getEntryEntity("entry");
        assertEquals(4, rows.size());
        assertEquals("rate", rows.get(0).getString("fieldkey"));
        // islimitvalue is locked on the DECIMAL and BOOL rows but open on the COMBOX row, where
        // islimitlength is locked instead.
        assertFalse(view.isEnabled("islimitvalue", 0));
        assertTrue(view.isEnabled("islimitvalue", 1));
        assertFalse(view.isEnabled("islimitlength", 1));
        assertFalse(view.isEnabled("islimitvalue", 3));
        // Field 13 is seeded with issee true, yet its row starts unchecked and locked while
        // iscrosscurrency is unset; compare fieldChangesFollowTheRules.
        assertEquals(Boolean.FALSE, value("issee", 2));
        assertFalse(view.isEnabled("issee", 2));
        // Building the rows on open must not leave the model marked as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void savedRecordGetsOnlyTheMissingFields() {
        // Saves a default on row 0, then adds a sixth enabled field before reopening, so the
        // reopened record should keep its saved rows and gain exactly one.
        run("set defaultvalue \"1.5\" 0", "op save", "close",
                "data bei_crosstranfield {\"id\": 16, \"number\": \"paydate\", \"name\": \"付款日期\", \"fieldtype\": \"TEXT\", \"enable\": \"1\"}");
        run("edit bei_crosstrantype " + view.getModel().getDataEntity().getPkValue());
        view = Host.current();
        List<DynamicObject> rows = view.getModel().getEntryEntity("entry");
        // 4 saved rows + 1 new field = 5. paydate is appended at index 4, and row 0 keeps its
        // saved default.
        assertEquals(5, rows.size());
        assertEquals("1.5", rows.get(0).getString("defaultvalue"));
        assertEquals("paydate", rows.get(4).getString("fieldkey"));
    }

    @Test
    void savedCrossCurrencyRowsStayVisible() {
        run("set iscrosscurrency true", "op save", "close",
                "data bei_crosstranfield {\"id\": 16, \"number\": \"paydate\", \"name\": \"付款日期\", \"fieldtype\": \"TEXT\", \"enable\": \"1\"}");
        run("edit bei_crosstrantype " + view.getModel().getDataEntity().getPkValue());
        view = Host.current();
        // Both the saved paycurrency row (2) and the newly appended row (4) come back with issee
        // TRUE, and row 2 stays locked.
        assertEquals(Boolean.TRUE, value("issee", 2));
        assertEquals(Boolean.TRUE, value("issee", 4));
        assertFalse(view.isEnabled("issee", 2));
    }

    @Test
    void virtualValuesComeBackFromTheirForm() {
        // On the COMBOX row, virtualvalue opens bei_crosstrantype_cvv with the field's comboxvalue
        // as a custom parameter; the returned string is written into that row.
        run("click virtualvalue 1");
        assertEquals("bei_crosstrantype_cvv", Host.current().getFormShowParameter().getFormId());
        assertEquals("A:货物,B:服务", Host.current().getFormShowParameter().getCustomParam("comboxvalue"));
        run("return \"A:货物\"");
        assertEquals("A:货物", value("virtualvalue", 1));
    }

    @Test
    void defaultValueNeedsVirtualValuesWhenLimited() {
        // With islimitvalue on and no virtualvalue chosen, the default picker is refused with a
        // tip, and the current page stays the same view.
        run("set islimitvalue true 1", "click defaultvalue 1");
        assertEquals("tip: 请先选择有效值。", lastMessage());
        assertEquals(view, Host.current());
        // The BOOL row gets a fixed true/false combobox string. On the F7 row, picking bd_currency
        // 8 stores its number USD as text and 8L as defaultvalueid.
        run("click defaultvalue 3");
        assertEquals("true:是,false:否", Host.current().getFormShowParameter().getCustomParam("comboxvalue"));
        run("return \"true\"");
        assertEquals("true", value("defaultvalue", 3));
        run("click defaultvalue 2", "pick 8");
        assertEquals("USD", value("defaultvalue", 2));
        assertEquals(8L, value("defaultvalueid", 2));
    }

    @Test
    void conditionDescriptionIsCutPastFiftyChars() {
        String desc = "付款金额大于十万元且收款人为境外账户的付款单需要填写交易附言、交易编码及合同号等跨境申报信息，并经财务复核后方可提交银行";
        // The returned JSON carries expression and exprDesc. The shown description is the first 40
        // characters plus six dots, and the tag keeps the expression.
        run("click mustfillconditiondesc 0", "return \"{\\\"expression\\\":\\\"amount > 100000\\\",\\\"exprDesc\\\":\\\"" + desc + "\\\"}\"");
        assertEquals(desc.substring(0, 40) + "......", value("mustfillconditiondesc", 0));
        assertTrue(((String) value("mustfillcondition_tag", 0)).contains("amount > 100000"));
    }

    @Test
    void fieldChangesFollowTheRules() {
        // Turning on iscrosscurrency ticks issee on the F7 row at once.
        run("set iscrosscurrency true");
        assertEquals(Boolean.TRUE, value("issee", 2));
        // Row 0 is DECIMAL: "-12" is accepted, but a bare "-" is not a number, so the cell is
        // cleared and a tip asks for a numeric value.
        run("set defaultvalue \"-12\" 0");
        assertEquals("-12", value("defaultvalue", 0));
        run("set defaultvalue \"-\" 0");
        assertNull(value("defaultvalue", 0));
        assertEquals("tip: 请输入数值。", lastMessage());
        // Clearing the F7 default text also clears the stored defaultvalueid.
        run("click defaultvalue 2", "pick 8", "set defaultvalue \"\" 2");
        assertNull(value("defaultvalueid", 2));
    }

    @Test
    void enableNeedsExactlyOneRow() {
        // Selecting two rows is refused with a tip. Enabling one selected pk writes enable "1" to
        // the stored record, which Store.load reads back.
        run("op save", "close", "list bei_crosstrantype", "select 1 2", "op enable");
        assertEquals("tip: 请选择要执行的数据。", lastMessage());
        Object pk = Host.page("page1").getModel().getDataEntity().getPkValue();
        run("select " + pk, "op enable", "query bei_crosstrantype");
        assertEquals("1", kd.bos.host.Store.load("bei_crosstrantype", pk).getString("enable"));
    }
}
