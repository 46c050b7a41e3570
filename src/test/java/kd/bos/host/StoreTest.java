package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigDecimal;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs that load, create, update and delete stored data, run from the host runner. */
class StoreTest {

    /** The rate is read from the stored conversion of the material (10 places), 1 for one unit, 0 for none; ids as plain numbers. */
    @Test
    void unitRateComesFromTheMaterialsStoredConversion() throws IOException {
        JSONArray documents = run("/data/unit-rate.json");
        assertEquals(0, new BigDecimal("1000").compareTo(documents.getJSONObject(0).getBigDecimal("result")));
        assertEquals(new BigDecimal("0.3333333333"), documents.getJSONObject(1).getBigDecimal("result"));
        assertEquals(0, BigDecimal.ZERO.compareTo(documents.getJSONObject(2).getBigDecimal("result")));
        assertEquals(0, BigDecimal.ONE.compareTo(documents.getJSONObject(3).getBigDecimal("result")));
        assertEquals(new BigDecimal("0.3333333333"), documents.getJSONObject(4).getBigDecimal("result"));
    }

    /** The first message for a bill creates its record, later ones are appended and saved. */
    @Test
    void problemAgentCreatesTheBillsRecordThenAppends() throws IOException {
        JSONArray documents = run("/data/problem-agent.json");
        JSONObject created = changes(documents, 0, "yem_bs_rubyagent", "created");
        assertEquals(1, created.size());
        JSONObject record = created.getJSONObject(created.keySet().iterator().next());
        assertEquals("SO-1", record.getString("yem_billkey"));
        assertEquals("price missing", record.getString("yem_problem_tag"));
        assertEquals("A", record.getString("status"));
        JSONObject updated = changes(documents, 1, "yem_bs_rubyagent", "updated");
        assertEquals("price missing\nqty missing", updated.getJSONObject(record.getString("id")).getString("yem_problem_tag"));
        updated = changes(documents, 2, "yem_bs_rubyagent", "updated");
        assertEquals("old\nlate", updated.getJSONObject("50").getString("yem_problem_tag"));
    }
}
