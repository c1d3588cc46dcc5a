package com.galtavo.application.toolkit.reporting;

/** The data types a report cell can hold - each maps to a fixed Excel format. */
public enum ReportCellType {

	/** Text, no formatting. */
	TEXT("@"),
	INTEGER("#,##0"),
	DECIMAL("#,##0.00"),
	/**
	 * These are Excel format codes, so "mm" means minutes only next to "hh"; they are not
	 * java.time patterns.
	 */
	DATE("yyyy-mm-dd"),
	DATETIME("yyyy-mm-dd hh:mm:ss"),
	/** Text that wraps within its cell. */
	WRAP_TEXT("@");

	private final String dataFormat;

	ReportCellType(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getDataFormat() {
		return dataFormat;
	}
}
