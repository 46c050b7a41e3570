// Stand-in for the host platform: a file to upload (name, target path, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    final String fileName;
    final String path;
    final InputStream inputStream;
    boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    /** With true, an upload to the path of an existing file stores the new one beside it under a new name. */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
