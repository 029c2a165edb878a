// Host stand-in: the start. A console client of the platform: reads commands, one a line, from a file or stdin,
// drives the open pages as a user's clicks would and prints what the user would see. The README lists the commands.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import gateway.BankGateway;
import imaging.ImageSystem;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mutex.DataMutex;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class Console {
    public static void main(String[] args) throws Exception {
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        Host.reset();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Host.print("> " + line);
            try {
                run(line);
            } catch (RuntimeException e) {
                Host.print("! " + e);
            }
        }
    }

    /** A JSON value, or the text itself when it is not JSON. */
    static Object value(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static List<Object> values(String[] words, int from) {
        List<Object> list = new ArrayList<>();
        for (int i = from; i < words.length; i++) {
            list.add(Store.pk(value(words[i])));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public static void run(String line) {
        String[] words = line.split("\\s+");
        String rest = words.length > 1 ? line.substring(line.indexOf(words[1])) : "";
        String tail = words.length > 2 ? rest.substring(rest.indexOf(' ') + 1).trim() : "";
        switch (words[0]) {
            case "user":
                RequestContext.get().setUserId(words[1]);
                if (words.length > 2) {
                    RequestContext.get().setOrgId(Long.parseLong(words[2]));
                }
                break;
            case "data":
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(words[1]);
                Host.print("saved " + words[1] + "#" + Store.save(Store.fromJson(type, JSON.parseObject(tail))));
                break;
            case "query":
                for (DynamicObject record : Store.all(words[1])) {
                    Host.print("  " + Json.of(record));
                }
                break;
            case "open":
                Host.openForm(words[1], tail.isEmpty() ? null : JSON.parseObject(tail));
                break;
            case "list":
                Host.openList(words[1], tail.isEmpty() ? null : JSON.parseObject(tail));
                break;
            case "edit":
                Host.edit(words[1], words[2]);
                break;
            case "set":
                Integer row = null;
                if (words.length > 3 && words[words.length - 1].matches("\\d+")) {
                    row = Integer.valueOf(words[words.length - 1]);
                    tail = tail.substring(0, tail.lastIndexOf(' ')).trim();
                }
                Host.set(words[1], value(tail), row);
                break;
            case "click":
                if (words.length > 2) {
                    Host.focus(words[1], Integer.parseInt(words[2]));
                }
                Host.click(words[1]);
                break;
            case "item":
                Host.item(words[1]);
                break;
            case "op":
                Host.op(words[1]);
                break;
            case "grant":
                PermissionServiceHelper.grant(Long.parseLong(words[1]), Long.parseLong(words[2]), words[3], words[4], words[5]);
                break;
            case "param":
                SystemParamServiceHelper.setParameter(words[1], Long.parseLong(words[2]), words[3], words[4]);
                break;
            case "bank":
                BigDecimal amount = new BigDecimal(words[4]);
                BankGateway.ledger(words[1], words[2], Store.date(words[3]), amount,
                        words.length > 5 ? new BigDecimal(words[5]) : amount, words.length > 6 ? new BigDecimal(words[6]) : BigDecimal.ZERO);
                break;
            case "f7":
                Host.f7(words[1], words.length > 2 ? Integer.valueOf(words[2]) : null);
                break;
            case "filter":
                Host.filter(words[1], values(words, 2));
                break;
            case "filters":
                Host.filters();
                break;
            case "filterf7":
                Host.filterF7(words[1]);
                break;
            case "hold":
                Host.hold(true);
                break;
            case "resume":
                Host.hold(false);
                break;
            case "slice":
                Host.slice(words[1], tail);
                break;
            case "card":
                Host.card(words[1], Integer.parseInt(words[2]));
                break;
            case "print":
                Host.printBill(words[1], value(words[2]), words[3], Arrays.asList(words).subList(4, words.length));
                break;
            case "image":
                try {
                    ImageSystem.store(words[1], java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(words[2])));
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                break;
            case "tick":
                Host.tick(words[1]);
                break;
            case "task":
                TaskClientProxy.click(null);
                break;
            case "rowop":
                Host.rowOp(words[1], words[2], Integer.parseInt(words[3]));
                break;
            case "dblclick":
                Host.dblclick(Store.pk(value(words[1])));
                break;
            case "select":
                Host.select(values(words, 1));
                break;
            case "link":
                if (!(Host.current() instanceof kd.bos.mvc.list.ListView)) {
                    Host.link(words[1], Integer.parseInt(words[2]));
                    break;
                }
                List<Object> cell = values(words, 2);
                Host.link(words[1], cell.isEmpty() ? null : cell.get(0), cell.size() > 1 ? cell.get(1) : null);
                break;
            case "check":
                Host.check(words[1], Arrays.stream(words, 2, words.length).mapToInt(Integer::parseInt).toArray());
                break;
            case "listlink":
                Host.listLink(words[1], words[2], Integer.parseInt(words[3]));
                break;
            case "tab":
                Host.tab(words[1], words[2]);
                break;
            case "lock":
                Host.print(DataMutex.require(words[1], words[2]) ? "locked " + words[1] + "#" + words[2] : "already locked");
                break;
            case "pick":
                Host.pick(values(words, 1));
                break;
            case "rows":
                Host.rows(words[1], Arrays.stream(words, 2, words.length).mapToInt(Integer::parseInt).toArray());
                break;
            case "upload":
                if (words.length > 2) {
                    Uploads.attach(words[1], words[2]);
                } else {
                    Uploads.upload(rest);
                }
                break;
            case "answer":
                Host.answer("yes".equalsIgnoreCase(words[1]));
                break;
            case "sign":
                Host.sign();
                break;
            case "return":
                // a form returns its data as a plain map
                Object data = value(rest);
                Host.returnData(data instanceof JSONObject ? new java.util.HashMap<>((JSONObject) data) : data);
                break;
            case "close":
                Host.close();
                break;
            case "show":
                Host.show();
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + words[0]);
        }
        Host.runBackground();
    }
}
