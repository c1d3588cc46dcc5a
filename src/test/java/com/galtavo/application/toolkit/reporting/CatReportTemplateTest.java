/*
 * Checks prepareOutputFile's rules: a name not ending in .xlsx gives IllegalArgumentException, a
 * missing parent folder or a directory with an .xlsx name gives ReportFileException, and an
 * existing .xlsx file is deleted.
 */
package com.galtavo.application.toolkit.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks every report makes on its output file before any work (CatReportTemplate.prepareOutputFile). */
class CatReportTemplateTest {

    @Test
    void theOutputFileMustBeAnXlsxInAnExistingFolderAndIsReplaced(@TempDir Path folder) throws Exception {
        assertThrows(IllegalArgumentException.class,
                () -> CatReportTemplate.prepareOutputFile(folder.resolve("report.csv").toFile()));
        ReportFileException noFolder = assertThrows(ReportFileException.class,
                () -> CatReportTemplate.prepareOutputFile(folder.resolve("gone/report.xlsx").toFile()));
        assertEquals("Report folder does not exist: " + folder.resolve("gone"), noFolder.getMessage());
        // A directory with the right name is still refused.
        Files.createDirectory(folder.resolve("dir.xlsx"));
        assertThrows(ReportFileException.class, () -> CatReportTemplate.prepareOutputFile(folder.resolve("dir.xlsx").toFile()));

        // The upper-case extension is accepted, so the extension check ignores case.
        File existing = Files.writeString(folder.resolve("Report.XLSX"), "old").toFile();
        CatReportTemplate.prepareOutputFile(existing);
        assertFalse(existing.exists());
    }
}
