/*
 * Groups the six descriptive fields of one UDC type. Code length and the numeric flag stay as text
 * too, so no parsing or validation happens here and any value, including null, is accepted.
 */
package com.galtavo.application.udccompare.objects;

/**
 * Value object holding the fields of a UDC type, all stored as plain strings.
 */
public class UdcTypeItem {

	private String systemCode;
	private String productCode;
	private String description1;
	private String codeLength;
	private String secondLine;
	private String numeric;

	/**
	 * Leaves every field null, for filling through the setters.
	 */
	public UdcTypeItem() {
	}

	/**
	 * The argument order follows the field order. Because all six parameters are strings, swapped
	 * arguments still compile and silently land in the wrong fields.
	 */
	public UdcTypeItem(String systemCode, String productCode, String description1,
	                   String codeLength, String secondLine, String numeric) {
		this.systemCode = systemCode;
		this.productCode = productCode;
		this.description1 = description1;
		this.codeLength = codeLength;
		this.secondLine = secondLine;
		this.numeric = numeric;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getDescription1() {
		return description1;
	}

	public void setDescription1(String description1) {
		this.description1 = description1;
	}

	public String getCodeLength() {
		return codeLength;
	}

	public void setCodeLength(String codeLength) {
		this.codeLength = codeLength;
	}

	public String getSecondLine() {
		return secondLine;
	}

	public void setSecondLine(String secondLine) {
		this.secondLine = secondLine;
	}

	public String getNumeric() {
		return numeric;
	}

	public void setNumeric(String numeric) {
		this.numeric = numeric;
	}
}
