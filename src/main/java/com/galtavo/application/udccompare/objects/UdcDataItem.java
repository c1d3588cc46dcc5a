/*
 * Carrier of one UDC value: the six fields are filled once by the constructor and only read
 * afterwards, since no setters exist, so an item cannot change after it is built.
 */
package com.galtavo.application.udccompare.objects;

/**
 * Value object holding the fields of a UDC value, all stored as plain strings.
 */
public class UdcDataItem {

	private String systemCode;
	private String productCode;
	private String key;
	private String description1;
	private String description2;
	private String specialHandling;

	/**
	 * Takes each value as given, nulls included; nothing is trimmed or checked.
	 */
	public UdcDataItem(String systemCode, String productCode, String key,
	                   String description1, String description2, String specialHandling) {
		this.systemCode = systemCode;
		this.productCode = productCode;
		this.key = key;
		this.description1 = description1;
		this.description2 = description2;
		this.specialHandling = specialHandling;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getKey() {
		return key;
	}

	public String getDescription1() {
		return description1;
	}

	public String getDescription2() {
		return description2;
	}

	public String getSpecialHandling() {
		return specialHandling;
	}
}
