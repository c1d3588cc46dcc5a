/*
 * Checks how selections print and compare. It also checks how dotted field text parses into table,
 * field and instance, and which error code each malformed text raises.
 */
package com.brivoza.database.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JDBSelectionTest {

    @Test
    void compositeSelectionCombinesPredicatesInOrder() throws Exception {
        JDBTable table = new JDBTable("F0005");
        JDBSelection code = new JDBFieldComparison(new JDBField(table, "DRSY"), JDBComparisonOp.EQ, "00");
        JDBSelection types = new JDBSetSelection(new JDBField(table, "DRRT"), new Object[] { "CN", "ST" });
        // The final true turns the range into NOT BETWEEN, as the second assertion shows.
        JDBSelection range = new JDBRangeSelection(new JDBField(table, "DRKY"), "A", "M", true);

        JDBCompositeSelection selection = new JDBCompositeSelection(code, types);
        selection.addSelection(JDBConjunctionOp.OR, range);
        // The two-argument constructor joins its parts with AND, and the later OR is appended in
        // order inside the same single pair of parentheses, with no extra grouping.
        assertEquals("(" + code + " AND " + types + " OR " + range + ")", selection.toString());
        assertEquals("F0005.DRKY NOT BETWEEN 'A' AND 'M'", range.toString());

        assertEquals(new JDBCompositeSelection(code, types), new JDBCompositeSelection(code, types));
        // Equality depends on the order of the parts, so swapped operands are unequal.
        assertNotEquals(new JDBCompositeSelection(code, types), new JDBCompositeSelection(types, code));
    }

    @Test
    void fieldNamesParseIntoTableFieldAndInstance() throws Exception {
        // Spaces around each part are trimmed and the names upper-cased; the third part is the
        // instance number 2.
        JDBField field = JDBField.newField(" f0101 . aban8 . 2 ");
        assertEquals(new JDBField(new JDBTable("F0101"), "ABAN8", 2), field);

        JDBException end = assertThrows(JDBException.class, () -> JDBField.newField("F0101."));
        assertSame(JDBErrorCode.PARSE_ERROR_UNEXPECTED_END, end.getErrorCode());
        JDBException token = assertThrows(JDBException.class, () -> JDBField.newField("F0101.ABAN8.x"));
        assertSame(JDBErrorCode.PARSE_ERROR_UNEXPECTED_TOKEN, token.getErrorCode());
    }
}
