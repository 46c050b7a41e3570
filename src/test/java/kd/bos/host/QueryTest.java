/*
 * Runs three query scripts through the host runner and reads each step's single value with the
 * value helper: a company info id found by raw SQL, one found as the org's default audited row,
 * and a summed sale amount.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigDecimal;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class QueryTest {

    @Test
    void companyInfoIdIsReadByRawSqlFromTheTableTheScriptMade() throws IOException {
        JSONArray documents = run("/query/company-info-sql.json");
        // Going through Number.longValue lets the check hold whether the value arrives as an
        // Integer or a Long.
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
        // compareTo ignores scale, so 120.75 and 120.750 count as equal.
        assertEquals(0, new BigDecimal("120.75").compareTo(new BigDecimal(value(documents, 0).toString())));
        assertEquals(0, new BigDecimal("9").compareTo(new BigDecimal(value(documents, 1).toString())));
    }
}
