// Stand-in for the host platform: the print renderer.
package kd.bos.print.service;

import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

public class BosPrintServiceHelper {

    public static PrtAttach doPrint(PrintWork work) {
        throw new UnsupportedOperationException("BosPrintServiceHelper.doPrint");
    }
}
