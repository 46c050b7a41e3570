// Stand-in for the host platform: the folder behind the file service and the temporary-file cache, and their URLs.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Files of a run live in one folder of this machine: the system property {@code host.files}, or else a new temporary
 * folder per run. Stored files are addressed by their path ("/tenant/account/.../a.pdf"); temporary files (uploaded,
 * not yet saved) by a temp URL carrying their id. The script may give files: {"files": {"/a/b.pdf": "text"},
 * "tempfiles": {"t1": "text"}}. Attachment URLs start with the system property {@code host.url}.
 */
public final class Files {

    public static final String FOLDER = "host.files";
    public static final String URL = "host.url";
    private static final String TEMP = ".tempfiles";

    private static Host loadedFor;
    private static Path folder;
    /** Whether the folder is a temporary one of ours (removed when the next run starts). */
    private static boolean ours;

    private Files() {
    }

    /** The folder of the run in progress, with the script's files in place. */
    static synchronized Path folder() {
        Host host = currentHost();
        if (folder == null || host != loadedFor) {
            loadedFor = host;
            try {
                if (ours) {
                    remove(folder);
                }
                String setting = System.getProperty(FOLDER);
                ours = setting == null;
                folder = setting != null ? java.nio.file.Files.createDirectories(Paths.get(setting))
                        : java.nio.file.Files.createTempDirectory("host-files");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (host != null) {
                JSONObject files = host.script.getJSONObject("files");
                for (String path : files == null ? new java.util.HashSet<String>() : files.keySet()) {
                    write(path, text(files.getString(path)), false);
                }
                JSONObject temps = host.script.getJSONObject("tempfiles");
                for (String id : temps == null ? new java.util.HashSet<String>() : temps.keySet()) {
                    copy(text(temps.getString(id)), tempFile(id));
                }
            }
        }
        return folder;
    }

    private static void remove(Path dir) throws IOException {
        try (java.util.stream.Stream<Path> paths = java.nio.file.Files.walk(dir)) {
            for (Path path : (Iterable<Path>) paths.sorted(java.util.Comparator.reverseOrder())::iterator) {
                java.nio.file.Files.delete(path);
            }
        }
    }

    private static Host currentHost() {
        try {
            return Host.get();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** The start of attachment URLs. */
    public static String baseUrl() {
        return System.getProperty(URL, "http://localhost:8080/host");
    }

    /** A store path in one form: "/" separators, a leading "/", no empty, "." or ".." parts. */
    public static String path(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : String.valueOf(path).replace('\\', '/').split("/")) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                continue;
            }
            sb.append('/').append(part);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * The store path a text names: the "path" parameter of an attachment URL (decoded; twice when it was encoded
     * twice, as export URLs are), or the text itself.
     */
    public static String pathOf(String pathOrUrl) {
        String path = param(pathOrUrl, "path");
        if (path == null) {
            return path(pathOrUrl);
        }
        path = decode(path);
        if (!path.startsWith("/") && path.contains("%")) {
            path = decode(path);
        }
        return path(path);
    }

    /** The folder of the current tenant and account in the store, e.g. "/t1/a1" (parts that are not set are left out). */
    public static String accountFolder() {
        kd.bos.context.RequestContext context = kd.bos.context.RequestContext.get();
        String tenant = context.getTenantId() == null ? "" : context.getTenantId();
        return path(tenant + "/" + (context.getAccountId() == null ? "" : context.getAccountId()));
    }

    /** The URL that downloads ("download.do") or previews ("preview.do") a stored file. */
    public static String url(String action, String path) {
        return baseUrl() + "/attachment/" + action + "?path=" + encode(path);
    }

    /**
     * Writes a stored file and returns its path. An existing file is replaced, or, with {@code keepExisting}, the new
     * one is named "a(1).pdf", "a(2).pdf" ... beside it.
     */
    public static String write(String path, InputStream content, boolean keepExisting) {
        String stored = path(path);
        Path file = file(stored);
        if (keepExisting) {
            String base = stored;
            String ext = "";
            int dot = stored.lastIndexOf('.');
            if (dot > stored.lastIndexOf('/')) {
                base = stored.substring(0, dot);
                ext = stored.substring(dot);
            }
            for (int n = 1; java.nio.file.Files.exists(file); n++) {
                stored = base + "(" + n + ")" + ext;
                file = file(stored);
            }
        }
        copy(content, file);
        return stored;
    }

    /** The content of a stored file, by path or attachment URL. */
    public static InputStream read(String pathOrUrl) {
        String path = pathOf(pathOrUrl);
        Path file = file(path);
        if (!java.nio.file.Files.isRegularFile(file)) {
            throw new IllegalArgumentException("The file service has no file " + path);
        }
        return open(file);
    }

    /** The size in bytes of a stored file. */
    public static long size(String path) {
        try {
            return java.nio.file.Files.size(file(path(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Puts a file into the temporary-file cache and returns its temp URL. */
    private static String putTemp(String name, InputStream content) {
        String id = UUID.randomUUID().toString().replace("-", "");
        copy(content, tempFile(id));
        return baseUrl() + "/tempfile/download.do?configKey=tempfile&id=" + id + "&name=" + encode(name);
    }

    /**
     * An attachment as an attachment panel's upload event carries it: the file put into the temporary-file cache,
     * with uid, name, url (the temp URL), size, type (extension), lastModified and status.
     */
    public static Map<String, Object> tempAttachment(String name, byte[] content) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("uid", "rc-upload-" + UUID.randomUUID().toString().replace("-", ""));
        attachment.put("name", name);
        attachment.put("url", putTemp(name, new ByteArrayInputStream(content)));
        attachment.put("size", content.length);
        attachment.put("type", name.substring(name.lastIndexOf('.') + 1));
        attachment.put("lastModified", System.currentTimeMillis());
        attachment.put("status", "success");
        return attachment;
    }

    /** Whether the text is a temp URL (or a temp id the script gave). */
    public static boolean isTemp(String url) {
        return url != null && java.nio.file.Files.isRegularFile(tempFile(tempId(url)));
    }

    /** The content of a temporary file, by its temp URL or id. */
    public static InputStream readTemp(String url) {
        Path file = tempFile(tempId(url));
        if (!java.nio.file.Files.isRegularFile(file)) {
            throw new IllegalArgumentException("The temporary-file cache has no file " + url);
        }
        return open(file);
    }

    private static String tempId(String url) {
        String id = param(url, "id");
        return id != null ? id : url;
    }

    private static Path tempFile(String id) {
        return folder().resolve(TEMP).resolve(id.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    private static Path file(String path) {
        return folder().resolve(path.substring(1));
    }

    private static String param(String url, String name) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        for (String pair : url.substring(query + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static InputStream text(String text) {
        return new ByteArrayInputStream(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream content, Path file) {
        try (InputStream in = content) {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream open(Path file) {
        try {
            return java.nio.file.Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
