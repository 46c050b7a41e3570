package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryTest {

    @Test
    void companyInfoIdIsReadByRawSqlFromTheTableTheScriptMade() throws IOException {
        JSONArray documents = run("/query/company-info-sql.json");
        assertEquals(12L, ((Number) value(documents, 0)).longValue());
        assertEquals(21L, ((Number) value(documents, 1)).longValue());
        assertEquals(0L, ((Number) value(documents, 2)).longValue());
    }

    @Test
    void companyInfoIdNewFindsTheDefaultAuditedRowOfTheOrg() throws IOException {
        JSONArray documents = run("/query/company-info-default.json");
        assertEquals(33L, ((Number) value(documents, 0)).longValue());
        assertEquals(34L, ((Number) value(documents, 1)).longValue());
        assertEquals(0L, ((Number) value(documents, 2)).longValue());
    }

    @Test
    void saleFinalAmountSumsOnlyTheEntryRowsThatMeetTheFilters() throws IOException {
        JSONArray documents = run("/query/sale-final-amount.json");
        assertEquals(0, new BigDecimal("120.75").compareTo(new BigDecimal(value(documents, 0).toString())));
        assertEquals(0, new BigDecimal("9").compareTo(new BigDecimal(value(documents, 1).toString())));
    }

    @Test
    void rawSqlOnATableNotMadeFailsThatStepOnly() {
        JSONArray documents = HostRunner.run("{\"steps\": ["
                + "{\"call\": \"com.prilemex.wm.utils.CommonUtils.GetCompanyInfoId\", \"args\": [100]},"
                + "{\"call\": \"com.prilemex.wm.utils.CommonUtils.isNull\", \"args\": [\"\"]}]}");
        assertTrue(documents.getJSONObject(0).getString("error").contains("TP_BD_COMPANYINFO"));
        assertEquals(true, value(documents, 1));
    }

    @Test
    void filterRulesOnStoredData() throws IOException {
        run("/query/sale-final-amount.json");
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
