/*
 * Writes a jdbj.ini with two sections into a temporary directory and points default_path at it. It
 * then sets OWWEB StandAlone through WritableJdbjProperty and expects both the value read back and
 * the exact file text. Only that one line may change; the other section, the blank line and the
 * order must stay as written.
 */
package com.brivoza.database.impl.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WritableJdbjPropertyTest {

    @TempDir
    static Path dir;

    @Test
    void aPropertyIsSetInItsOwnSection() throws Exception {
        Files.writeString(dir.resolve("jdbj.ini"), "[OWWEB]\nStandAlone=false\n\n[SPEC LOCATIONS]\nSPEC=JDB\n");
        System.setProperty("default_path", dir.toString());

        WritableJdbjProperty.getInstance().setProperty("OWWEB", "StandAlone", true);
        assertEquals("true", WritableJdbjProperty.getProperty("OWWEB", "StandAlone"));
        assertEquals("[OWWEB]\nStandAlone=true\n\n[SPEC LOCATIONS]\nSPEC=JDB\n", Files.readString(dir.resolve("jdbj.ini")));
    }
}
