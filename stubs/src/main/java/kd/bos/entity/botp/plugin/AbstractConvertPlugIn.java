// Stand-in for the host platform: base class of a conversion (push) plug-in.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;

    /** The target entity's type. */
    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** Internal, for the host's conversion engine. */
    public final void hostSetTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
