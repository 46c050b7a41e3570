// Stand-in for the host platform: event before files are uploaded to an attachment control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {

    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
