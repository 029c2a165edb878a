// Host stand-in (Kingdee platform): the rows picked in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public int[] getRowKeys() {
        return stream().mapToInt(ListSelectedRow::getRowKey).toArray();
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
