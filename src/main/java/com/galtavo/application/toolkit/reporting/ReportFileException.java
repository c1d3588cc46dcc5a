package com.galtavo.application.toolkit.reporting;

/**
 * Raised when a report's output file cannot be prepared or written.
 */
public class ReportFileException extends Exception {

    /**
     * Exception is Serializable; a fixed id keeps the serialized form stable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public ReportFileException(String message) {
        super(message);
    }

    public ReportFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
