// Host stand-in (Kingdee platform): a date range field: two date fields of the form, KEY_startdate and KEY_enddate here.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {
    public String getStartDateFieldKey() {
        return getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return getKey() + "_enddate";
    }
}
