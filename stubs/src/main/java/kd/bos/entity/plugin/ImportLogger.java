// Stand-in for the host platform: per-row log of an import run.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private int total;
    int failed;
    final Map<Integer, List<String>> rowMessages = new LinkedHashMap<>();

    public void log(Integer rowNum, String message) {
        List<String> messages = rowMessages.get(rowNum);
        if (messages == null) {
            messages = new ArrayList<>();
            rowMessages.put(rowNum, messages);
        }
        messages.add(message);
    }

    public void fail() {
        failed++;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** Internal (host): the rows that failed. */
    public int hostFailed() {
        return failed;
    }

    /** Internal (host): the messages logged, by row number. */
    public Map<Integer, List<String>> hostMessages() {
        return rowMessages;
    }
}
