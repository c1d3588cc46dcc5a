package com.brivoza.base.resource;

import com.brivoza.base.DSTRule;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.Statics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class holds one user's display, locale, job and DST preferences. Its instances are
 * serializable and cloneable.
 */
public class UserPreference implements Serializable, Cloneable {
	static final long serialVersionUID = 901874297633L;

	private int userTimeZone;

	private int timeFormat;

	/**
	 * Index 0 is null, so the lookup positions start at 1. Several offsets appear at more than one
	 * index.
	 */
	public static final String[] timeZoneCode = { null, "UTC+04:00",
			"UTC+09:30", "UTC-09:00", "UTC+06:00", "UTC-07:00", "UTC+02:00",
			"UTC-04:00", "UTC-01:00", "UTC+03:00", "UTC+07:00", "UTC+08:00",
			"UTC+01:00", "UTC-05:00", "UTC+05:30", "UTC-03:00", "UTC+10:00",
			"UTC-03:00", "UTC+02:00", "UTC-04:00", "UTC-06:00", "UTC+09:30",
			"UTC+02:00", "UTC-05:00", "UTC-12:00", "UTC+12:00", "UTC",
			"UTC+10:00", "UTC+02:00", "UTC-10:00", "UTC+10:00", "UTC+08:00",
			"UTC-05:00", "UTC+05:00", "UTC+02:00", "UTC+04:30", "UTC+11:00",
			"UTC-06:00", "UTC-02:00", "UTC-11:00", "UTC", "UTC+03:00",
			"UTC-07:00", "UTC-03:30", "UTC-08:00", "UTC+01:00", "UTC+01:00",
			"UTC-06:00", "UTC+03:30", "UTC+09:00", "UTC+12:00", "UTC+10:00" };
	
	private String menuIden;
	
	private String outQue;

	private String batchQue;

	private String jobPriority;

	private String outputPriority;

	private String loggingLevel;

	private String loggingSeverity;

	private String loggingMessage;

	private String printFileLib;

	private String authMask;

	private String jobMask;

	private String knowlMask;

	private String deptMask;

	private String addrNum;

	private String userType;

	private String progId;

	private String menuTravel;

	private String comEntry;

	private String curLib;

	private String userGroup;

	private String iniProgram;

	private String levelDisplay;

	private String allowFastPath;

	private String user;

	private String languagePreference;

	private String languageCode;

	private String company;

	private String dateFormat;

	private String dateSeparator;

	private String decimalFormat;

	private String versionPrefix;

	private String currencySymbol;

	private String countryPreference;

	private boolean rtlLayout;

	private String dstRuleKey;

	private boolean accessibilityMode;

	private String iconDisplay;

	private String multiLingual;

	private String configuration;

	private String machineKey;
	
	// Currency
	private boolean bCurrency;
	/**
	 * The currency environment flag starts as "N" until it is set.
	 */
	private String mCurrencyEnvironment = "N";
	private transient ResourceBundle mMessageResourceBundle;
	
	private Locale locale;

	/**
	 * The transient caches come back null after deserialization and are rebuilt on first use.
	 */
	private transient SimpleDateFormat simpleDateFormat = null;

	private transient String simpleDateFormatString = null;

	// DST rules, searched by their effective dates
	private transient DSTRule[] dstRule = new DSTRule[1];

	private static Calendar c = new GregorianCalendar();

	/**
	 * This is a shared date cache for all instances, seeded from the clock when the class loads.
	 * It is replaced in getSqlDate without synchronization.
	 */
	private static SqlDate sInstance = new SqlDate(c.get(Calendar.YEAR), c
			.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));

	private static E1Logger sE1Logger = JdeLog.getE1Logger(UserPreference.class
			.getName());

	public void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	public int getTimeFormat() {
		return timeFormat;
	}

	public void setUserTimeZone(int userTimeZone) {
		this.userTimeZone = userTimeZone;
	}

	public int getUserTimeZone() {
		return userTimeZone;
	}

	public void setDstRuleKey(String dstRuleKey) {
		this.dstRuleKey = dstRuleKey;
	}

	public String getDstRuleKey() {
		return dstRuleKey;
	}

	/**
	 * This writes slot 0 of the current array. If setDstRules installed a zero-length array, this
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setDstRule(DSTRule dstRule) {
		this.dstRule[0] = dstRule;
	}

	public void setDstRules(DSTRule[] dstRule) {
		this.dstRule = dstRule;
	}

	/* getDstRule */
	public DSTRule getDstRule() {

		// search for the current date
		SqlDate currentSqlDate = getSqlDate(Calendar.getInstance().get(Calendar.YEAR));
		// does this rule fall between the beginning and end effective dates
		return getDstRuleForDate(currentSqlDate);
	}

	/**
	 * Finds the DST rule effective on the given date.
	 * 
	 * @param d
	 *            the date, or null for the current date
	 * @return the matching rule, or an empty rule if none matches
	 */
	public DSTRule getDstRuleForDate(SqlDate d) {

		// A null date means today's cached date, the same one getDstRule uses.
		if (d == null)
			d = getSqlDate(Calendar.getInstance().get(Calendar.YEAR));

		// Rules are checked in array order and the first match wins. Null entries are skipped, so
		// the default one-slot array with nothing set finds no rule.
		for (int x = 0; x < dstRule.length; x++) {

			if (dstRule[x] != null) {

				SqlDate beginEffectiveDate = dstRule[x]
						.getStartEffectiveDate();
				SqlDate endEffectiveDate = dstRule[x].getEndEffectiveDate();
				// no begin date, always effective
				if (beginEffectiveDate == null) {
					if (sE1Logger.isDebug()) {
						StringBuffer sBuffer = new StringBuffer(286);
						sBuffer.append(" Year : ").append(d.getOfYear());
						sBuffer.append(" Rule Name : ").append(getDstRuleKey());
						sBuffer.append(" Effective Year : ").append(
								dstRule[x].getEffectiveYear());
						sE1Logger.debug(LogUtils.SYS_BASE, sBuffer.toString(), null, null, null);
					}
					return dstRule[x];
				}
				// not started yet
				if (sqlDateBefore(d, beginEffectiveDate))
					continue;

				// no end date, always effective
				if (endEffectiveDate == null) {
					if (sE1Logger.isDebug()) {
						StringBuffer sBuffer = new StringBuffer(286);
						sBuffer.append(" Year : ").append(d.getOfYear());
						sBuffer.append(" Rule Name : ").append(getDstRuleKey());
						sBuffer.append(" Effective Year : ").append(
								dstRule[x].getEffectiveYear());
						sE1Logger.debug(LogUtils.SYS_BASE, sBuffer.toString(), null, null, null);
					}
					return dstRule[x];
				}

				// if we get this far then we have started, but do we need to
				// end?
				if (sqlDateBefore(d, endEffectiveDate)) {
					if (sE1Logger.isDebug()) {
						StringBuffer sBuffer = new StringBuffer(286);
						sBuffer.append(" Year : ").append(d.getOfYear());
						sBuffer.append(" Rule Name : ").append(getDstRuleKey());
						sBuffer.append(" Effective Year : ").append(
								dstRule[x].getEffectiveYear());
						sE1Logger.debug(LogUtils.SYS_BASE, sBuffer.toString(), null, null, null);
					}
					return dstRule[x];
				}

			}
		}// for all rules

		// If no rule matches, a new empty DSTRule is returned instead of null, so callers always
		// get an object.
		DSTRule nullRule = new DSTRule();
		if (sE1Logger.isDebug()) {
			StringBuffer sBuffer = new StringBuffer(286);
			sBuffer.append(" Year : ").append(d.getOfYear());
			sBuffer.append(" Rule Name : ").append(getDstRuleKey());
			sBuffer.append(" No rule for date ");
			sE1Logger.debug(LogUtils.SYS_BASE, sBuffer.toString(), null, null, null);
		}

		return nullRule;
	}

	public void setMenuIden(String menuIden) {
		this.menuIden = menuIden;
	}

	public String getMenuIden() {
		return menuIden;
	}

	/**
	 * Setter for the outQue field.
	 * 
	 * @param outQue
	 *            The value for the outQue field.
	 */
	public void setOutQue(final String outQue) {
		this.outQue = outQue;
	}

	/**
	 * Getter for the outQue field.
	 * 
	 * @return outQue The outQue field value.
	 */
	public String getOutQue() {
		return this.outQue;
	}

	/**
	 * Setter for the batchQue field.
	 * 
	 * @param batchQue
	 *            The value for the batchQue field.
	 */
	public void setBatchQue(final String batchQue) {
		this.batchQue = batchQue;
	}

	/**
	 * Getter for the batchQue field.
	 * 
	 * @return batchQue The batchQue field value.
	 */
	public String getBatchQue() {
		return this.batchQue;
	}

	/**
	 * Setter for the jobPriority field.
	 * 
	 * @param jobPriority
	 *            The value for the jobPriority field.
	 */
	public void setJobPriority(final String jobPriority) {
		this.jobPriority = jobPriority;
	}

	/**
	 * Getter for the jobPriority field.
	 * 
	 * @return jobPriority The jobPriority field value.
	 */
	public String getJobPriority() {
		return this.jobPriority;
	}

	/**
	 * Setter for the outputPriority field.
	 * 
	 * @param outputPriority
	 *            The value for the outputPriority field.
	 */
	public void setOutputPriority(final String outputPriority) {
		this.outputPriority = outputPriority;
	}

	/**
	 * Getter for the outputPriority field.
	 * 
	 * @return outputPriority The outputPriority field value.
	 */
	public String getOutputPriority() {
		return this.outputPriority;
	}

	/**
	 * Setter for the loggingLevel field.
	 * 
	 * @param loggingLevel
	 *            The value for the loggingLevel field.
	 */
	public void setLoggingLevel(final String loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	/**
	 * Getter for the loggingLevel field.
	 * 
	 * @return loggingLevel The loggingLevel field value.
	 */
	public String getLoggingLevel() {
		return this.loggingLevel;
	}

	/**
	 * Setter for the loggingSeverity field.
	 * 
	 * @param loggingSeverity
	 *            The value for the loggingSeverity field.
	 */
	public void setLoggingSeverity(final String loggingSeverity) {
		this.loggingSeverity = loggingSeverity;
	}

	/**
	 * Getter for the loggingSeverity field.
	 * 
	 * @return loggingSeverity The loggingSeverity field value.
	 */
	public String getLoggingSeverity() {
		return this.loggingSeverity;
	}

	/**
	 * Setter for the loggingMessage field.
	 * 
	 * @param loggingMessage
	 *            The value for the loggingMessage field.
	 */
	public void setLoggingMessage(final String loggingMessage) {
		this.loggingMessage = loggingMessage;
	}

	/**
	 * Getter for the loggingMessage field.
	 * 
	 * @return loggingMessage The loggingMessage field value.
	 */
	public String getLoggingMessage() {
		return this.loggingMessage;
	}

	/**
	 * Setter for the printFileLib field.
	 * 
	 * @param printFileLib
	 *            The value for the printFileLib field.
	 */
	public void setPrintFileLib(final String printFileLib) {
		this.printFileLib = printFileLib;
	}

	/**
	 * Getter for the printFileLib field.
	 * 
	 * @return printFileLib The printFileLib field value.
	 */
	public String getPrintFileLib() {
		return this.printFileLib;
	}

	/**
	 * Setter for the authMask field.
	 * 
	 * @param authMask
	 *            The value for the authMask field.
	 */
	public void setAuthMask(final String authMask) {
		this.authMask = authMask;
	}

	/**
	 * Getter for the authMask field.
	 * 
	 * @return authMask The authMask field value.
	 */
	public String getAuthMask() {
		return this.authMask;
	}

	/**
	 * Setter for the jobMask field.
	 * 
	 * @param jobMask
	 *            The value for the jobMask field.
	 */
	public void setJobMask(final String jobMask) {
		this.jobMask = jobMask;
	}

	/**
	 * Getter for the jobMask field.
	 * 
	 * @return jobMask The jobMask field value.
	 */
	public String getJobMask() {
		return this.jobMask;
	}

	/**
	 * Setter for the knowlMask field.
	 * 
	 * @param knowlMask
	 *            The value for the knowlMask field.
	 */
	public void setKnowlMask(final String knowlMask) {
		this.knowlMask = knowlMask;
	}

	/**
	 * Getter for the knowlMask field.
	 * 
	 * @return knowlMask The knowlMask field value.
	 */
	public String getKnowlMask() {
		return this.knowlMask;
	}

	/**
	 * Setter for the deptMask field.
	 * 
	 * @param deptMask
	 *            The value for the deptMask field.
	 */
	public void setDeptMask(final String deptMask) {
		this.deptMask = deptMask;
	}

	/**
	 * Getter for the deptMask field.
	 * 
	 * @return deptMask The deptMask field value.
	 */
	public String getDeptMask() {
		return this.deptMask;
	}

	/**
	 * Setter for the addrNum field.
	 * 
	 * @param addrNum
	 *            The value for the addrNum field.
	 */
	public void setAddrNum(final String addrNum) {
		this.addrNum = addrNum;
	}

	/**
	 * Getter for the addrNum field.
	 * 
	 * @return addrNum The addrNum field value.
	 */
	public String getAddrNum() {
		return this.addrNum;
	}

	/**
	 * Setter for the userType field.
	 * 
	 * @param userType
	 *            The value for the userType field.
	 */
	public void setUserType(final String userType) {
		this.userType = userType;
	}

	/**
	 * Getter for the userType field.
	 * 
	 * @return userType The userType field value.
	 */
	public String getUserType() {
		return this.userType;
	}

	/**
	 * Setter for the progId field.
	 * 
	 * @param progId
	 *            The value for the progId field.
	 */
	public void setProgId(final String progId) {
		this.progId = progId;
	}

	/**
	 * Getter for the progId field.
	 * 
	 * @return progId The progId field value.
	 */
	public String getProgId() {
		return this.progId;
	}

	/**
	 * Setter for the menuTravel field.
	 * 
	 * @param menuTravel
	 *            The value for the menuTravel field.
	 */
	public void setMenuTravel(final String menuTravel) {
		this.menuTravel = menuTravel;
	}

	/**
	 * Getter for the menuTravel field.
	 * 
	 * @return menuTravel The menuTravel field value.
	 */
	public String getMenuTravel() {
		return this.menuTravel;
	}

	/**
	 * Setter for the comEntry field.
	 * 
	 * @param comEntry
	 *            The value for the comEntry field.
	 */
	public void setComEntry(final String comEntry) {
		this.comEntry = comEntry;
	}

	/**
	 * Getter for the comEntry field.
	 * 
	 * @return comEntry The comEntry field value.
	 */
	public String getComEntry() {
		return this.comEntry;
	}

	/**
	 * Setter for the curLib field.
	 * 
	 * @param curLib
	 *            The value for the curLib field.
	 */
	public void setCurLib(final String curLib) {
		this.curLib = curLib;
	}

	/**
	 * Getter for the curLib field.
	 * 
	 * @return curLib The curLib field value.
	 */
	public String getCurLib() {
		return this.curLib;
	}

	/**
	 * Setter for the userGroup field.
	 * 
	 * @param userGroup
	 *            The value for the userGroup field.
	 */
	public void setUserGroup(final String userGroup) {
		this.userGroup = userGroup;
	}

	/**
	 * Getter for the userGroup field.
	 * 
	 * @return userGroup The userGroup field value.
	 */
	public String getUserGroup() {
		return this.userGroup;
	}

	/**
	 * Setter for the iniProgram field.
	 * 
	 * @param iniProgram
	 *            The value for the iniProgram field.
	 */
	public void setIniProgram(final String iniProgram) {
		this.iniProgram = iniProgram;
	}

	/**
	 * Getter for the iniProgram field.
	 * 
	 * @return iniProgram The iniProgram field value.
	 */
	public String getIniProgram() {
		return this.iniProgram;
	}

	/**
	 * Setter for the levelDisplay field.
	 * 
	 * @param levelDisplay
	 *            The value for the levelDisplay field.
	 */
	public void setLevelDisplay(final String levelDisplay) {
		this.levelDisplay = levelDisplay;
	}

	/**
	 * Getter for the levelDisplay field.
	 * 
	 * @return levelDisplay The levelDisplay field value.
	 */
	public String getLevelDisplay() {
		return this.levelDisplay;
	}

	/**
	 * Setter for the fastPath field.
	 * 
	 * @param fastPath
	 *            The value for the fastPath field.
	 */
	public void setFastPath(final String fastPath) {
		this.allowFastPath = fastPath;
	}

	/**
	 * Getter for the fastPath field.
	 * 
	 * @return fastPath The fastPath field value.
	 */
	public String getFastPath() {
		return this.allowFastPath;
	}

	/**
	 * Setter for the languagePreference field. A null or blank value is
	 * stored as two blanks.
	 * 
	 * @param langPref
	 *            The value for the languagePreference field.
	 */
	public void setLanguagePreference(final String langPref) {
		// A null or blank preference is stored as two spaces, so the getter returns a blank value
		// and never null.
		if (Statics.isNullOrBlank(langPref)) {
			this.languagePreference = "  ";
		} else
			this.languagePreference = langPref;
	}

	/**
	 * Getter for the languagePreference field.
	 * 
	 * @return languagePreference The languagePreference field value.
	 */
	public String getLanguagePreference() {
		return this.languagePreference;
	}

	/**
	 * Set Language for HTML session
	 * 
	 * @param s
	 *            The value for the languageCode field.
	 */
	public void setLanguageCode(final String s) {
		this.languageCode = s;
	}

	/**
	 * get Language Pref for HTML session
	 * 
	 * @return The languageCode field value.
	 */
	public String getHTMLLangPreference() {
		return this.languageCode;
	}

	/**
	 * Setter for the company field.
	 * 
	 * @param company
	 *            The value for the company field.
	 */
	public void setCompany(final String company) {
		this.company = company;
	}

	/**
	 * Getter for the company field.
	 * 
	 * @return company The company field value.
	 */
	public String getCompany() {
		return this.company;
	}

	/**
	 * Setter for the dateFormat field.
	 * 
	 * @param dateFormat
	 *            The value for the dateFormat field.
	 */
	public void setDateFormat(final String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Getter for the dateFormat field.
	 * 
	 * @return dateFormat The dateFormat field value.
	 */
	public String getDateFormat() {
		return this.dateFormat;
	}

	/**
	 * Setter for the dateSeparator field.
	 * 
	 * @param dateSeparator
	 *            The value for the dateSeparator field.
	 */
	public void setDateSeparator(final String dateSeparator) {
		this.dateSeparator = dateSeparator;
	}

	/**
	 * Getter for the dateSeparator field.
	 * 
	 * @return dateSeparator The dateSeparator field value.
	 */
	public String getDateSeparator() {
		return this.dateSeparator;
	}

	/**
	 * Setter for the decimalFormat field.
	 * 
	 * @param decimalFormat
	 *            The value for the decimalFormat field.
	 */
	public void setDecimalFormat(final String decimalFormat) {
		this.decimalFormat = decimalFormat;
	}

	/**
	 * Getter for the decimalFormat field.
	 * 
	 * @return decimalFormat The decimalFormat field value.
	 */
	public String getDecimalFormat() {
		return this.decimalFormat;
	}

	/**
	 * Setter for the versionPrefix field.
	 * 
	 * @param versionPrefix
	 *            The value for the versionPrefix field.
	 */
	public void setVersionPrefix(final String versionPrefix) {
		this.versionPrefix = versionPrefix;
	}

	/**
	 * Getter for the versionPrefix field.
	 * 
	 * @return versionPrefix The versionPrefix field value.
	 */
	public String getVersionPrefix() {
		return this.versionPrefix;
	}

	/**
	 * Setter for the currencySymbol field.
	 * 
	 * @param symb
	 *            The value for the currencySymbol field.
	 */
	public void setCurrencySymbol(final String symb) {
		this.currencySymbol = symb;
	}

	/**
	 * Getter for the currencySymbol field.
	 * 
	 * @return currencySymbol The currencySymbol field value.
	 */
	public String getCurrencySymbol() {
		return this.currencySymbol;
	}

	/**
	 * Setter for the countryPreference field.
	 * 
	 * @param countryPreference
	 *            The value for the countryPreference field.
	 */
	public void setCountryPreference(final String countryPreference) {
		this.countryPreference = countryPreference;
	}

	/**
	 * Getter for the countryPreference field.
	 * 
	 * @return countryPreference The countryPreference field value.
	 */
	public String getCountryPreference() {
		return this.countryPreference;
	}

	/**
	 * Setter for the RTL layout field.
	 */
	public void setRtlLayout(final boolean rtl) {
		this.rtlLayout = rtl;
	}

	/**
	 * Getter for the RTL layout field.
	 */
	public boolean getRtlLayout() {
		return this.rtlLayout;
	}

	/**
	 * Setter for the iconDisplay field.
	 * 
	 * @param iconDisplay
	 *            The value for the iconDisplay field.
	 */
	public void setIconDisplay(final String iconDisplay) {
		this.iconDisplay = iconDisplay;
	}

	/**
	 * Getter for the iconDisplay field.
	 * 
	 * @return iconDisplay The iconDisplay field value.
	 */
	public String getIconDisplay() {
		return this.iconDisplay;
	}

	/**
	 * Setter for the multiLing field.
	 * 
	 * @param multiLing
	 *            The value for the multiLing field.
	 */
	public void setMultiLing(final String multiLing) {
		this.multiLingual = multiLing;
	}

	/**
	 * Getter for the multiLing field.
	 * 
	 * @return multiLing The multiLing field value.
	 */
	public String getMultiLing() {
		return this.multiLingual;
	}

	/**
	 * Setter for the configuration field.
	 * 
	 * @param configuration
	 *            The value for the configuration field.
	 */
	public void setConfiguration(final String configuration) {
		this.configuration = configuration;
	}

	/**
	 * Getter for the configuration field.
	 * 
	 * @return configuration The configuration field value.
	 */
	public String getConfiguration() {
		return this.configuration;
	}

	/**
	 * Setter for the machinekey field.
	 * 
	 * @param machinekey
	 *            The value for the machinekey field.
	 */
	public void setMachinekey(final String machinekey) {
		this.machineKey = machinekey;
	}

	/**
	 * Getter for the machinekey field.
	 * 
	 * @return machinekey The machinekey field value.
	 */
	public String getMachinekey() {
		return this.machineKey;
	}

	/**
	 * Setter for message resource bundle
	 */
	public void setMessageResourceBundle(final ResourceBundle aBundle) {
		mMessageResourceBundle = aBundle;
	}

	/**
	 * Getter for message resource bundle
	 * 
	 * @return the message resource bundle
	 */
	public ResourceBundle getMessageResourceBundle() {
		return this.mMessageResourceBundle;
	}

	/**
	 * Sets the bundle's locale
	 * 
	 * @param locale
	 */
	public void setLocale(final Locale locale) {
		this.locale = locale;
	}

	/**
	 * Creates a new locale based on the combination provided.
	 * 
	 * @param language
	 * @param country
	 * @param variant
	 */
	public void setLocale(final String language, final String country,
			final String variant) {
		this.locale = new Locale(language, country, variant);
	}

	/**
	 * Creates a new locale based on the combination provided.
	 * 
	 * @param language
	 * @param country
	 */
	public void setLocale(final String language, final String country) {
		// An empty variant is passed here, so this is the same as the three-argument form with "".
		this.locale = new Locale(language, country, "");
	}

	public Locale getLocale() {
		return this.locale;
	}

	/**
	 * @param updatecurrency the currency information
	 */
	public void setCurrencyinfo(boolean updatecurrency) {
		this.bCurrency = updatecurrency;
	}

	/**
	 * @return the currency information
	 */
	public boolean getCurrencyinfo() {
		return this.bCurrency;
	}

	/*
	 * Sets the currency environment flag; the default is "N".
	 */
	public void setCurrencyEnvironment(String currency) {
		this.mCurrencyEnvironment = currency;
	}

	/*
	 * @return the currency environment
	 */
	public String getCurrencyEnvironment() {
		return this.mCurrencyEnvironment;
	}

	/**
	 * @return SimpleDateFormat
	 */
	public SimpleDateFormat getSimpleDateFormat() {
		if (simpleDateFormat == null) {
			// SimpleDateFormat is not thread-safe, and this one instance is shared by every caller
			// of this object.
			simpleDateFormat = new SimpleDateFormat(
					getSimpleDateFormatString());
		}
		return simpleDateFormat;
	}

	/**
	 * @return String the current user's desired SimpleDateFormat format string
	 */
	public String getSimpleDateFormatString() {
		// The pattern is built once and cached. Later changes to dateFormat or dateSeparator have
		// no effect on it, and neither does the cached SimpleDateFormat built from it.
		if (simpleDateFormatString == null) {
			// get separator
			String sep = dateSeparator;
			String dateOrder = dateFormat;

			// A null or empty separator falls back to "/", and a null or empty order falls back to
			// "MDE".
			if ((sep == null) || (sep.length() == 0))
				sep = "/";
			if ((dateOrder == null) || (dateOrder.length() == 0))
				dateOrder = "MDE";

			StringBuffer buff = new StringBuffer(14);
			// An order code outside these six leaves the buffer empty, so the result is "". For
			// example, "DME" with "-" gives "dd-MM-yyyy", and the default "MDE" with "/" gives
			// "MM/dd/yyyy".
			if (dateOrder.equals("DME")) {
				buff.append("dd");
				buff.append(sep);
				buff.append("MM");
				buff.append(sep);
				buff.append("yyyy");
			} else if (dateOrder.equals("DMY")) {
				buff.append("dd");
				buff.append(sep);
				buff.append("MM");
				buff.append(sep);
				buff.append("yy");
			} else if (dateOrder.equals("EMD")) {
				buff.append("yyyy");
				buff.append(sep);
				buff.append("MM");
				buff.append(sep);
				buff.append("dd");
			} else if (dateOrder.equals("MDE")) {
				buff.append("MM");
				buff.append(sep);
				buff.append("dd");
				buff.append(sep);
				buff.append("yyyy");
			} else if (dateOrder.equals("MDY")) {
				buff.append("MM");
				buff.append(sep);
				buff.append("dd");
				buff.append(sep);
				buff.append("yy");
			} else if (dateOrder.equals("YMD")) {
				buff.append("yy");
				buff.append(sep);
				buff.append("MM");
				buff.append(sep);
				buff.append("dd");
			}
			simpleDateFormatString = buff.toString();
		}
		return simpleDateFormatString;
	}

	/**
	 * @return int indicating which decimal separator the user wants to use (,
	 *         or .).
	 */
	public int getDecimalSeparator() {
		// The result is 4 unless decimalFormat is exactly ",", in which case it is 8. A null value
		// or any other string gives 4.
		int separator = 4;
		// compare with "," - period is the default
		if (decimalFormat != null) {
			if (decimalFormat.equals(","))
				separator = 8;
		}
		return separator;
	}

	public Object clone() throws CloneNotSupportedException {
		// This is a shallow copy. The clone shares the DST rule array, locale, resource bundle and
		// cached formatter with the original. setDstRule on either one writes into the shared
		// array.
		return super.clone();
	}

	/**
	 * Gets the user.
	 * 
	 * @return Returns a String
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets the user.
	 * 
	 * @param user
	 *            The user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return Returns the accessibilityMode.
	 */
	public boolean isAccessibilityMode() {
		return accessibilityMode;
	}

	/**
	 * @param accessibilityMode
	 *            The accessibilityMode to set.
	 */
	public void setAccessibilityMode(boolean accessibilityMode) {
		this.accessibilityMode = accessibilityMode;
	}

	/**
	 * Returns the cached current date, refreshing it when the given year
	 * differs from the cached one.
	 */
	public static SqlDate getSqlDate(int year) {

		// This compares only the year. A cached date from earlier in the same year is returned
		// unchanged, so within a year the "current" date can stay behind the real one.
		if (year == sInstance.getOfYear())
			return sInstance;

		// When the year differs, the cache is rebuilt from today's clock and not from the year
		// passed in. For example, getSqlDate(1999) called during 2024 returns a 2024 date.
		Calendar cal = new GregorianCalendar();
		// Calendar.MONTH counts from 0, so 1 is added. January becomes 1 and December becomes 12.
		sInstance = new SqlDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));

		return sInstance;

	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		dstRule = new DSTRule[1];
	}

	// true if d1 is strictly before d2
	private boolean sqlDateBefore(SqlDate d1, SqlDate d2) {
		// do year
		if (d1.getOfYear() < d2.getOfYear())
			return true;
		// same year, do month
		else if (d1.getOfYear() == d2.getOfYear()) {
			if (d1.getOfMonth() < d2.getOfMonth())
				return true;
			// same month, do day
			else if (d1.getOfMonth() == d2.getOfMonth()) {
				if (d1.getOfDay() < d2.getOfDay())
					return true;
			}
		}

		return false;

	}
}
