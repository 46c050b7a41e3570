// Stand-in for the host platform: event in which a list plug-in sets the list's filter.
package kd.bos.form.events;

import java.util.EventObject;

public class SetFilterEvent extends EventObject {

    public SetFilterEvent(Object source) {
        super(source);
    }
}
