/*
 * Describes one side of a comparison: a connection plus a Mode. It can also hold a cached run,
 * whose id supplies the table names to read.
 */
package com.galtavo.application.udccompare.objects;

import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;

public class CompareSide {

	/**
	 * isLiveRefresh is true only for LIVE_REFRESH; a null mode counts as not live.
	 */
	public enum Mode {
		LIVE_REFRESH,
		USE_CACHE
	}

	private Mode mode;

	private UdcConnectionSettings connection;

	private CachedDataSet cachedRun;

	public CompareSide() {
	}

	public CompareSide(Mode mode, UdcConnectionSettings connection) {
		this.mode = mode;
		this.connection = connection;
	}

	public CompareSide(Mode mode, UdcConnectionSettings connection, CachedDataSet cachedRun) {
		this.mode = mode;
		this.connection = connection;
		this.cachedRun = cachedRun;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public UdcConnectionSettings getConnection() {
		return connection;
	}

	public void setConnection(UdcConnectionSettings connection) {
		this.connection = connection;
	}

	public CachedDataSet getCachedRun() {
		return cachedRun;
	}

	public void setCachedRun(CachedDataSet cachedRun) {
		this.cachedRun = cachedRun;
	}

	public boolean isLiveRefresh() {
		return mode == Mode.LIVE_REFRESH;
	}

	/**
	 * Delegates to the cached run, so cachedRun must be set. After the no-arg or two-argument
	 * constructor it is null, and both table-name calls throw NullPointerException.
	 */
	public String getUdcTableName() {
		return cachedRun.udcTableName();
	}

	public String getUdcTypesTableName() {
		return cachedRun.udcTypesTableName();
	}
}
