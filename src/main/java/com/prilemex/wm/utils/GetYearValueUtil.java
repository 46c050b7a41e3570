/*
 * Builds year choices for a dropdown: 31 items running from fifteen years before the current
 * calendar year to fifteen years after, each with the year's text as both caption and value.
 */
package com.prilemex.wm.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class GetYearValueUtil {
    public static List<ComboItem> addYearValue() {
        List<ComboItem> comboItems = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        List<Integer> years = new ArrayList<>();

        // With current year Y the list starts at Y-15 and rises by one, so Y sits at index 15 and
        // Y+15 at index 30.
        for (int i = 15; i >= 1; i--) {
            years.add(new Integer(year - i));
        }

        years.add(new Integer(year));

        for (int i = 1; i<=15; i++){
            years.add(new Integer(year + i));
        }
        int yearsize = years.size();
        for(int i = 0;i < yearsize;i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(years.get(i).toString()));
            comboItem.setValue(String.valueOf(years.get(i)));
            comboItems.add(comboItem);
        }
        return comboItems;
    }
}
