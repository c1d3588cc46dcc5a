/*
 * Builds a JDBTriggerFieldMap over two amount fields, where the first value is null and the second
 * is 1.235, with one data-dictionary spec per field and a table spec. After scrubCurrencyValues,
 * the second field is expected as "1.24". This shows that the empty first amount does not stop the
 * scrubbing of the field after it, and that 1.235 rounds up on the trailing 5 to 1.24 instead of
 * being cut to 1.23.
 */
package com.brivoza.database.impl.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivoza.base.spec.DDInfo;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.system.lib.MathNumericImpl;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The field map that a trigger gets and gives back, with the currency scrubbing done after the
 * trigger in a currency environment.
 */
class JDBTriggerFieldMapTest {

    @Test
    void amountsAfterAnEmptyAmountAreScrubbed() throws Exception {
        JDBField[] fields = { new JDBField("ABAMT1"), new JDBField("ABAMT2") };
        // The two specs differ only in their field and name, so any difference in the outcome
        // comes from the values.
        DDInfo[] amounts = { new JDBDataDictionarySpec(fields[0], "ABAMT1", "Amount", 9, 15, 2, 2, 1, " "),
            new JDBDataDictionarySpec(fields[1], "ABAMT2", "Amount", 9, 15, 2, 2, 1, " ") };
        JDBTriggerFieldMap map = new JDBTriggerFieldMap(null,
            new JDBFieldAssignment(fields, new Object[] { null, new MathNumericImpl(new BigDecimal("1.235")) }),
            new JDBCompositeTableDDInfo(new JDBTableSpec("F0101T", "Address Book", fields), amounts), true, null, fields);
        map.scrubCurrencyValues(false, true);
        assertEquals("1.24", map.getString(fields[1]));
    }
}
