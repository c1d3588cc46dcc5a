/*
 * Integer constants for performance monitoring: IDs for two monitored components, attribute and
 * metric positions each paired with a numeric ID, and codes for the kind of database request
 * recorded under the request metric. Nothing here holds state or runs code.
 */
package com.brivoza.database.base;

/**
 * JDBPerfMonConstant offers constants describing the ID used for performance
 * monitoring of different components
 */
public interface JDBPerfMonConstant
{
  /**
   * Component IDs.
   */
  public static final int E1PM_JDB_DML_DEBUG = 200;
  public static final int E1PM_SQL_DML_DEBUG = 201;

  /**
   * Component Attribute.
   */
  public static final int C_OBJECT = 0;
  /**
   * Each C_ position pairs with the CID_ ID below it. Positions repeat between groups, for example
   * C_OBJECT and C_DATABASE are both 0, so a position alone does not identify an attribute.
   */
  public static final int CID_OBJECT = 5200;

  public static final int C_DATASOURCE = 1;
  public static final int CID_DATASOURCE = 5201;

  public static final int C_DATABASE = 0;
  public static final int CID_DATABASE = 5202;

  public static final int C_HOST = 1;
  public static final int CID_HOST = 5203;

  public static final int C_DATABASETYPE = 2;
  public static final int CID_DATABASETYPE = 5204;
  

  /**
   * Metric IDs.
   */
  public static final int M_DBREQUEST = 0;
  public static final int MID_DBREQUEST = 5200;

  public static final int M_COMMITMODE = 1;
  public static final int MID_COMMITMODE = 5201;

  public static final int M_RETURNCODE = 2;
  public static final int MID_RETURNCODE = 5202;

  public static final int M_NUMBEROFRECORD = 3;
  public static final int MID_NUMBEROFRECORD = 5203;

  /**
   * MID_TRANSACTIONMODE is 5205 while MID_TRANSACTIONID is 5204, so ID order does not follow
   * declaration order.
   */
  public static final int M_TRANSACTIONMODE = 0;
  public static final int MID_TRANSACTIONMODE = 5205;

  public static final int M_TRANSACTIONID = 6;
  public static final int MID_TRANSACTIONID = 5204;
 
  /**
   * Value of M_DBREQUEST.
   */
  public static final int SELECT = 1;
  /**
   * Request codes run 1 to 12 without gaps; no request kind uses 0.
   */
  public static final int FETCH = 2;
  public static final int INSERT = 3;
  public static final int DELETE = 4;
  public static final int UPDATE = 5;
  public static final int SELECT_FOR_UPDATE = 6;
  public static final int FETCH_FOR_UPDATE = 7;
  public static final int UPDATE_WHERE_CURRENT = 8;
  public static final int DELETE_WHERE_CURRENT = 9;
  public static final int INSERT_FROM_SELECT = 10;
  public static final int COMMIT = 11;
  public static final int ROLLBACK = 12;

}
