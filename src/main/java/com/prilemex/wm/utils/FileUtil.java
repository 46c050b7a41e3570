package com.prilemex.wm.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Base of the attachment helpers: downloads files into a local working folder and builds the
 * pieces of file-service paths (month folder, file names without special symbols).
 */
public class FileUtil {

    // Local files are kept under <java.io.tmpdir>/<formId>/<yyyyMM>/<uuid>/.
    private final String formId;

    public FileUtil(String formId) {
        this.formId = formId;
    }

    /**
     * Downloads downloadUrl into a new local folder and returns the absolute path of the saved
     * file, which the subclasses pass on as the local file to upload. The file keeps fileName
     * (special symbols replaced); an empty name gets a random one. The local copy is not deleted
     * here, because the caller still has to read it.
     *
     * @throws IOException when the URL cannot be read, or an HTTP server answers with a status
     *                     other than 200
     */
    public String downloadFile(String fileName, String downloadUrl) throws IOException {
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            throw new IOException("附件【" + fileName + "】下载地址为空！");
        }
        File target = newLocalFile(fileName);
        URLConnection connection = new URL(downloadUrl.trim()).openConnection();
        // Waits up to 15 seconds to connect and 60 seconds for data, as sendGet does.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("GET");
                http.setInstanceFollowRedirects(true);
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("附件【" + fileName + "】下载失败，HTTP状态码：" + code);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        return target.getAbsolutePath();
    }

    /**
     * The current month as yyyyMM, e.g. "202405", used as the month folder of stored files.
     */
    public static String getMonthStr() {
        DateFormat df = new SimpleDateFormat("yyyyMM");
        return df.format(new Date());
    }

    /**
     * Replaces the symbols that break file-service paths (CommonUtils.SPECIAL_SYMBOLS: %, = and +)
     * with "_", e.g. "a+b=1%.pdf" gives "a_b_1_.pdf". Null stays null.
     */
    public static String replaceSpeSymbol(String text) {
        if (text == null) {
            return null;
        }
        for (int i = 0; i < CommonUtils.SPECIAL_SYMBOLS.length; i++) {
            if (text.contains(CommonUtils.SPECIAL_SYMBOLS[i])) {
                text = text.replace(CommonUtils.SPECIAL_SYMBOLS[i], "_");
            }
        }
        return text;
    }

    /**
     * A not yet existing file in a fresh folder of its own, so two files with the same name never
     * meet. Folder separators in fileName are dropped, so the file cannot leave that folder.
     */
    protected File newLocalFile(String fileName) throws IOException {
        String folderName = (formId == null || formId.trim().isEmpty()) ? "files"
                : replaceSpeSymbol(formId.trim()).replace('/', '_').replace('\\', '_');
        String uuid = UUID.randomUUID().toString().replace("-", "");
        File dir = new File(new File(new File(System.getProperty("java.io.tmpdir"), folderName), getMonthStr()), uuid);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建临时目录：" + dir.getAbsolutePath());
        }
        String name = fileName == null ? "" : fileName.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).trim();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            name = uuid;
        }
        return new File(dir, replaceSpeSymbol(name));
    }
}
