// Stand-in for the bank-enterprise gateway (银企云) and the banks behind it: answers balance queries from a ledger
// of accounts and days that the console's `bank` or a test loads; an unknown account is refused as a bank would.
package gateway;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class BankGateway {
    /** account number -> currency number -> day -> {amount, valibalance, freezebalance} */
    private static final Map<String, Map<String, TreeMap<Date, BigDecimal[]>>> ledger = new ConcurrentHashMap<>();

    public static void clear() {
        ledger.clear();
    }

    public static void ledger(String accountNo, String currencyNo, Date day, BigDecimal amount, BigDecimal valiBalance, BigDecimal freezeBalance) {
        ledger.computeIfAbsent(accountNo, k -> new ConcurrentHashMap<>()).computeIfAbsent(currencyNo, k -> new TreeMap<>())
                .put(day, new BigDecimal[]{amount, valiBalance, freezeBalance});
    }

    /** The bank's daily balances of the account in the currency from start to end (days it has no balance for are left out). */
    public static Answer queryBalance(String accountNo, String currencyNo, Date start, Date end) {
        Answer answer = new Answer();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        answer.request = "queryBalance acct=" + accountNo + " cur=" + currencyNo + " from=" + dayFormat.format(start) + " to=" + dayFormat.format(end);
        Map<String, TreeMap<Date, BigDecimal[]>> account = ledger.get(accountNo);
        TreeMap<Date, BigDecimal[]> days = account == null ? null : account.get(currencyNo);
        if (days == null) {
            answer.message = account == null ? "账号不存在：" + accountNo : "账户无此币种：" + currencyNo;
            answer.response = "FAIL " + answer.message;
            return answer;
        }
        answer.success = true;
        for (Map.Entry<Date, BigDecimal[]> day : days.subMap(start, true, end, true).entrySet()) {
            Map.Entry<Date, BigDecimal[]> before = days.lowerEntry(day.getKey());
            answer.days.add(new Object[]{day.getKey(), day.getValue()[0], day.getValue()[1], day.getValue()[2], before == null ? null : before.getValue()[0]});
        }
        answer.response = "OK " + answer.days.size() + " days";
        return answer;
    }

    public static class Answer {
        private boolean success;
        private String message;
        private String request;
        private String response;
        /** {date, amount, valibalance, freezebalance, lstbalance (the day before's amount)} */
        private final List<Object[]> days = new ArrayList<>();

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public String getRequest() {
            return request;
        }

        public String getResponse() {
            return response;
        }

        public List<Object[]> getDays() {
            return days;
        }
    }
}
