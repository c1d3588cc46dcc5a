package com.brivoza.database.services.company;

import com.brivoza.database.base.JDBException;

/**
 * Each call may hit the database, so any of them can throw JDBException.
 */
public interface ICompanyLookup
{
	/**
	 * Returns the company information for the current default company.
	 * 
	 * @return Company information.
	 * @throws JDBException
	 */
	public ICompanyInformation getCompanyInformation() throws JDBException;

	/**
	 * Returns the company information for the indicated company.
	 * 
	 * @param pCompanyCode A company code to retrieve company information for.
	 * @return Company information.
	 * @throws JDBException
	 */
	public ICompanyInformation getCompanyInformation(String pCompanyCode) throws JDBException;

	/**
	 * Returns the currency code for the indicated company.
	 * 
	 * @param pCompanyCode A company to lookup.
	 * @return The associated currency code.
	 * @throws JDBException
	 */
	public String getCompanyCurrencyCode(String pCompanyCode) throws JDBException;

	/**
	 * Returns the book to tax for the indicated company.
	 * 
	 * @param pCompanyCode
	 * @return The associated book to tax.
	 * @throws JDBException
	 */
	public String getCompanyBookToTax(String pCompanyCode) throws JDBException;

	/**
	 * Returns the Address Book Interface for the indicated company.
	 * 
	 * @param pCompanyCode
	 * @return The associated Address Book Interface.
	 * @throws JDBException
	 */
	public String getCompanyAddressBookInterface(String pCompanyCode) throws JDBException;
}
