// Stand-in for the host platform: the file store service.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileService {

    public String upload(FileItem item) {
        throw new UnsupportedOperationException("FileService.upload");
    }

    public void upload(FileItem[] items) {
        throw new UnsupportedOperationException("FileService.upload");
    }

    public InputStream getInputStream(String path) {
        throw new UnsupportedOperationException("FileService.getInputStream");
    }
}
