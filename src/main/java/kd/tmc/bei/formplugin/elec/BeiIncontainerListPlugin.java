/*
 * Keeps the parent form's selectdataid field in step with the rows ticked in this embedded list.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 嵌入文件类回单匹配界面的交易明细列表：勾选的明细写回父界面的已选明细（selectdataid）
 */
public class BeiIncontainerListPlugin extends AbstractListPlugin {
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // The value is rebuilt from the whole current selection on every click, so unticking a row
        // is reflected too. Ids are joined with commas: rows 11 and 12 give 11,12, and no
        // selection gives an empty string.
        String selectDataIds = Arrays.stream(getSelectedRows().getPrimaryKeyValues()).map(String::valueOf).collect(Collectors.joining(","));
        getView().getParentView().getModel().setValue("selectdataid", selectDataIds);
    }
}
