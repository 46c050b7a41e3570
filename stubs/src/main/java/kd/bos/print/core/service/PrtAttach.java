// Stand-in for the host platform: the files produced by a print job.
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {

    private final List<AttachDetail> attachDetail = new ArrayList<AttachDetail>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    /** Stand-in for the host platform: one produced file. */
    public static class AttachDetail {

        private final String filePath;

        /** (host) A produced file at this file-service path. */
        public AttachDetail(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
