/*
 * Each time new data is created, makes the old-portal label and button and the new-portal label
 * and button visible.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class PersonCentreEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(true,new String[]{"labelap4","btn_oldportal"});
        getView().setVisible(true,new String[]{"labelap321","btn_newportal"});
    }

}
