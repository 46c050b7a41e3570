// Stand-in for the host platform: the file store service, on a folder of this machine (see kd.bos.host.Files).
package kd.bos.fileservice;

import com.alibaba.fastjson.JSONObject;
import kd.bos.host.Files;
import kd.bos.host.Host;

import java.io.InputStream;

public class FileService {

    /** Stores the item's content under its path and returns the stored path (renamed when the item asks so). */
    public String upload(FileItem item) {
        if (item.inputStream == null) {
            throw new IllegalArgumentException("No content to upload for " + item.path);
        }
        String path = Files.write(item.path, item.inputStream, item.createNewFileWhenExists);
        JSONObject what = new JSONObject(true);
        what.put("path", path);
        what.put("name", item.fileName);
        what.put("size", Files.size(path));
        Host.get().emit("file", what);
        return path;
    }

    /** Stores every item. */
    public void upload(FileItem[] items) {
        for (FileItem item : items) {
            upload(item);
        }
    }

    /** The content of a stored file, by its path or its attachment URL; fails when there is no such file. */
    public InputStream getInputStream(String path) {
        return Files.read(path);
    }
}
