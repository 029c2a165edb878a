package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The store and query rules that the plugins' filters and loads rest on. */
class StoreQueryTest {
    @BeforeEach
    void data() {
        Host.reset();
        Host.out = null;
        Console.run("data bos_org {\"id\": 1, \"number\": \"A\"}");
        Console.run("data bd_currency {\"id\": 7, \"number\": \"CNY\"}");
        Console.run("data bd_currency {\"id\": 8, \"number\": \"USD\"}");
        Console.run("data bd_accountbanks {\"id\": 21, \"company\": {\"$entity\": \"bos_org\", \"id\": 1}, \"currency\": [7, 8], \"issetbankinterface\": true}");
        Console.run("data bd_accountbanks {\"id\": 22, \"currency\": [8]}");
    }

    private static Object[] ids(QFilter filter) {
        return QueryServiceHelper.query("bd_accountbanks", "id", filter.toArray()).stream().map(r -> r.get("id")).toArray();
    }

    @Test
    void filtersReadReferencesEntriesAndBlankDefaults() {
        assertEquals(Arrays.asList(21L), Arrays.asList(ids(new QFilter("company", "in", Arrays.asList(1L)))));
        assertEquals(Arrays.asList(21L), Arrays.asList(ids(new QFilter("company.number", "=", "A"))));
        assertEquals(Arrays.asList(21L, 22L), Arrays.asList(ids(new QFilter("currency.fbasedataid.number", "=", "USD"))));
        assertEquals(Arrays.asList(22L), Arrays.asList(ids(new QFilter("issetbankinterface", "=", "0"))));
        assertEquals(Arrays.asList(22L), Arrays.asList(ids(new QFilter("company", "is null", null))));
        // nests combine left to right: (id = 22 or id = 21) and interface = 1
        assertEquals(Arrays.asList(21L), Arrays.asList(ids(new QFilter("id", "=", 22L).or("id", "=", 21L).and("issetbankinterface", "=", "1"))));
    }

    @Test
    void queryGivesARowPerEntryRowUnderItsAlias() {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountbanks", "id, currency.fbasedataid.id as currencyid", null, "id desc");
        assertEquals(3, rows.size());
        assertEquals(22L, rows.get(0).get("id"));
        assertEquals(8L, rows.get(0).get("currencyid"));
    }

    @Test
    void loadsAreFreshCopiesWithReferencesResolved() {
        DynamicObject first = BusinessDataServiceHelper.loadSingle(21L, "bd_accountbanks");
        first.set("company", null);
        DynamicObject second = BusinessDataServiceHelper.loadSingle(21L, "bd_accountbanks");
        assertNotSame(first, second);
        assertEquals("A", second.getDynamicObject("company").getString("number"));
        assertEquals(1L, second.get("company_id"));
        assertNull(first.get("company"));
    }
}
