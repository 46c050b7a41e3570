/*
 * After a new record is created, enables the "enabled" field on each existing row of the
 * entryentity entry.
 */
package com.prilemex.wm.sys.formplugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExtPluginsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            this.getView().setEnable(true, i,"enabled");
        }
    }

}
