package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryTest {

    private static JSONArray run(String name) throws IOException {
        try (InputStream in = QueryTest.class.getResourceAsStream("/query/" + name)) {
            return HostRunner.run(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Object result(JSONArray documents, int step) {
        return documents.getJSONObject(step).get("result");
    }

    @Test
    void companyInfoIdIsReadByRawSqlFromTheTableTheScriptMade() throws IOException {
        JSONArray documents = run("company-info-sql.json");
        assertEquals(12L, ((Number) result(documents, 0)).longValue());
        assertEquals(21L, ((Number) result(documents, 1)).longValue());
        assertEquals(0L, ((Number) result(documents, 2)).longValue());
    }

    @Test
    void companyInfoIdNewFindsTheDefaultAuditedRowOfTheOrg() throws IOException {
        JSONArray documents = run("company-info-default.json");
        assertEquals(33L, ((Number) result(documents, 0)).longValue());
        assertEquals(34L, ((Number) result(documents, 1)).longValue());
        assertEquals(0L, ((Number) result(documents, 2)).longValue());
    }

    @Test
    void saleFinalAmountSumsOnlyTheEntryRowsThatMeetTheFilters() throws IOException {
        JSONArray documents = run("sale-final-amount.json");
        assertEquals(0, new BigDecimal("120.75").compareTo(new BigDecimal(result(documents, 0).toString())));
        assertEquals(0, new BigDecimal("9").compareTo(new BigDecimal(result(documents, 1).toString())));
    }

    @Test
    void rawSqlOnATableNotMadeFailsThatStepOnly() {
        JSONArray documents = HostRunner.run("{\"steps\": ["
                + "{\"call\": \"com.prilemex.wm.utils.CommonUtils.GetCompanyInfoId\", \"args\": [100]},"
                + "{\"call\": \"com.prilemex.wm.utils.CommonUtils.isNull\", \"args\": [\"\"]}]}");
        assertTrue(documents.getJSONObject(0).getString("error").contains("TP_BD_COMPANYINFO"));
        assertEquals(true, result(documents, 1));
    }

    @Test
    void filterRulesOnStoredData() throws IOException {
        run("sale-final-amount.json");
        DynamicObject adjust = Store.get().find("yem_business_adjust", 10L);
        // numbers compare by value whatever their Java types; references by their id
        assertTrue(new QFilter("id", "=", 10).test(adjust));
        assertTrue(new QFilter("yem_adjusttype_b1", "=", 1L).test(adjust));
        assertTrue(new QFilter("yem_business_adjust_d.yem_batchnumout", "in", new long[] { 2L, 5L }).test(adjust));
        assertTrue(new QFilter("yem_business_adjust_d.yem_amount", ">=", new BigDecimal("100.5")).test(adjust));
        assertFalse(new QFilter("id", "not in", Collections.singleton(10L)).test(adjust));
        // an unset field reads as the column default: "" or 0
        assertTrue(new QFilter("yem_remark", "!=", "A").test(adjust));
        assertFalse(new QFilter("yem_business_adjust_d.yem_batchnumout", "=", 0L).test(adjust));
        // the conditions of one filter hold on the same entry row
        assertFalse(new QFilter("yem_business_adjust_d.yem_amount", "=", 7)
                .and("yem_business_adjust_d.yem_adjusttype2", "=", "A").test(adjust));
        assertFalse(QFilter.testAll(adjust, new QFilter[] { new QFilter("yem_business_adjust_d.yem_amount", "=", 7),
                new QFilter("yem_business_adjust_d.yem_adjusttype2", "=", "A") }));
        // joins read left to right
        assertTrue(new QFilter("billstatus", "=", "X").and("billno", "like", "ADJ-%")
                .or(new QFilter("billno", "not like", "%9")).test(adjust));
        assertTrue(new QFilter("billno", "in", Arrays.asList("ADJ-2", "ADJ-1")).test(adjust));
    }
}
