/*
 * Flattens a bank agent payment bill into an ordered map. It holds the bill number and pay state,
 * then a details list with one map per entry row giving receiving account, amount and row pay
 * state.
 */
package kd.tmc.bei.common.convert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行代发单转成状态推送数据：单号、支付状态和各明细的收款账号、金额、支付状态
 */
public class BankAgentUpdateStatPushConverter {
    public Map<String, Object> convert(DynamicObject bill) {
        // LinkedHashMap keeps keys in insertion order, so the push data always lists its keys in
        // the same order.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("billno", bill.getString("billno"));
        data.put("paystate", bill.getString("paystate"));
        List<Map<String, Object>> details = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entrys")) {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("recaccountbank", row.getString("recaccountbank"));
            detail.put("recamount", row.getBigDecimal("recamount"));
            // The row state is read from e_paystate but published under the key paystate.
            detail.put("paystate", row.getString("e_paystate"));
            details.add(detail);
        }
        data.put("details", details);
        return data;
    }
}
