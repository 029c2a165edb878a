/*
 * Prefills the filters of the bei_missingreord list when DetailCorrectWarnCardPlugin opens it.
 * afterCreateNewData copies the org ids, date preset and check result from the custom params into
 * the page cache and sets an "init" flag. filterContainerInit reads them as default values for the
 * matching common filter columns, then clears the flag. The defaults are therefore applied only on
 * the first filter initialisation after the list is created.
 */
package kd.tmc.bei.formplugin.home;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class MissRecordListClickShowPlugin extends AbstractTmcBillBaseList {
    @Override
    public void afterCreateNewData(EventObject e) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        List org = (List) listShowParameter.getCustomParams().get("org");
        // The page cache holds only strings, so the org id list is stored as JSON and parsed back
        // in filterContainerInit.
        this.getView().getPageCache().put("company", SerializationUtils.toJsonString(org));
        this.getView().getPageCache().put("bizdate", (String) listShowParameter.getCustomParams().get("date"));
        this.getView().getPageCache().put("checkresult", (String) listShowParameter.getCustomParams().get("checkresult"));
        this.getView().getPageCache().put("init", "true");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        IPageCache pageCache = this.getView().getPageCache();
        // Boolean.parseBoolean returns false for a missing entry, so without afterCreateNewData
        // having run, no defaults are touched.
        boolean init = Boolean.parseBoolean(pageCache.get("init"));
        if (init) {
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                switch (fieldName) {
                    case "bizdate":
                        filterColumn.setDefaultValue(pageCache.get("bizdate"));
                        break;
                    case "company.name":
                        // Existing defaults are cleared first, so the column ends up holding
                        // exactly the passed org ids, read back as strings.
                        filterColumn.getDefaultValues().clear();
                        List<String> org = SerializationUtils.fromJsonStringToList(pageCache.get("company"), String.class);
                        org.forEach(orgId -> filterColumn.getDefaultValues().add(orgId));
                        break;
                    case "checkresult":
                        filterColumn.setDefaultValue(pageCache.get("checkresult"));
                        break;
                    case "checktype":
                        // checktype always defaults to "B", the same value
                        // DetailCorrectWarnCardPlugin filters its query by.
                        filterColumn.setDefaultValue("B");
                        break;
                }
            }
            // Resetting the flag means later filter initialisations leave the user's filter
            // choices alone.
            pageCache.put("init", "false");
        }
    }
}
