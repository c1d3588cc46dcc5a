/*
 * Checks that a JDBException builds its message from the error code name and the given values, and
 * keeps its code through Java serialization. It also checks that SpecException wraps it under
 * LINKED_EXCEPTION.
 */
package com.brivoza.database.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brivoza.base.spec.SpecException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class JDBErrorCodeTest {

    @Test
    void exceptionCarriesCodeAndValuesThroughSerialization() throws Exception {
        // The Integer 3 and the table name fill the code's message template in order, giving
        // "Index 3 is not valid for table F0101".
        JDBException e = new JDBException(JDBErrorCode.INVALID_INDEX_PASSED, Integer.valueOf(3), "F0101");
        assertEquals("[INVALID_INDEX_PASSED] Index 3 is not valid for table F0101", e.getMessage());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round trip through an in-memory object stream; the copy is read back from the same
        // bytes.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(e);
        }
        JDBException copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (JDBException) in.readObject();
        }
        // The code resolves to the shared constant, so callers can compare codes by identity.
        assertSame(JDBErrorCode.INVALID_INDEX_PASSED, copy.getErrorCode());
        assertEquals(e.getMessage(), copy.getMessage());
    }

    @Test
    void wrappedExceptionShowsItsCauseMessage() {
        // as SerializedSpecMap.doesSpecExist wraps a JDBException
        JDBException cause = new JDBException(JDBErrorCode.INVALID_INDEX_PASSED, Integer.valueOf(3), "F0101");
        // The wrapper puts its own code first, then the cause's whole message, bracketed code
        // included, inside a second pair of brackets.
        assertEquals("[LINKED_EXCEPTION] [" + cause.getMessage() + "] Exception Caught.", new SpecException(cause).getMessage());
    }
}
