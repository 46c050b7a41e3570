// Stand-in for the host platform: base class of a conversion (push) plug-in.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public class AbstractConvertPlugIn {

    public MainEntityType getTgtMainType() {
        throw new UnsupportedOperationException("AbstractConvertPlugIn.getTgtMainType");
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
