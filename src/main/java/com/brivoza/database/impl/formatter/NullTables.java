/*
 * Answers whether a table name belongs to a fixed set of tables marked as supporting nulls. The
 * set is built once in a static initializer when the class loads, and nothing changes it
 * afterwards. Callers in this package use only the static isNullTable lookup, because the private
 * constructor blocks instances. Matching is exact and case-sensitive, since it relies on String
 * equality inside a HashSet.
 */
package com.brivoza.database.impl.formatter;

import java.util.HashSet;
import java.util.Set;

class NullTables
{
   /**
    * Each constant is stored exactly as written, so letter case is part of the name that
    * isNullTable must match.
    */
   private static final String F4801Z1_TABLE = "F4801Z1";
   private static final String SUPPLY_TABLE = "Supply";
   private static final String DEMAND_TABLE = "Demand";
   private static final String STEP_TABLE = "Step";
   private static final String STEP_LINK_TABLE = "Step_Link";
   private static final String WORK_ORDER_HEADER_TABLE = "Work_Order_Header";
   private static final String OUTSIDE_SUPPLY_TABLE = "Outside_Supply";
   private static final String ITEM_BALANCE_TABLE = "Item_Balance";
   private static final String DEMAND_ITEM_TABLE = "Demand_Item";
   private static final String END_ITEM_DEMAND_TABLE = "End_Item_Demand";
   private static final String IMPORT_TRANX_LOG_TABLE = "Import_Tranx_Log";
   private static final String DBVW_STEP_TABLE = "DBVW_Step";
   private static final String DBVW_STEP_LINK_TABLE = "DBVW_Step_Link";
   private static final String DBVW_DEMAND_TABLE = "DBVW_Demand";
   private static final String DBVW_END_ITEM_DMD_TABLE = "DBVW_End_Item_Dmd";
   private static final String DBVW_STEP_STAT_MOD_TABLE = "DBVW_StepStatMod";
   private static final String WORK_ORDER_MOD_TABLE = "Work_Order_Mod";
   private static final String DBVW_ITEM_HEADER_TABLE = "DBVW_Item_Header";
   private static final String ITEM_DEL_TABLE = "Item_Del";
   private static final String DBVW_RTG_HEADER_TABLE = "DBVW_Rtg_Hdr";
   private static final String DBVW_COMPONENT_TABLE = "DBVW_Component";
   private static final String DBVW_RTG_STEP_TABLE = "DBVW_Rtg_Step";
   private static final String DBVW_WO_DELETE_TABLE = "DBVW_WO_Del";
   private static final String DBVW_OUTSUPPLY_DELETE_TABLE = "DBVW_OutSply_Del";
   private static final String ITEM_BOP_DELETE_TABLE = "Item_BOP_Delete";
   private static final String SYNQUEST_JDE_XREF_TABLE = "SYNQUEST_JDE_XREF";
   /**
    * Raw Set of String, filled only by the static block below and only read afterwards.
    */
   private static Set sNullSupportedTables;
   
   static
   {
      // Runs once at class load, so the set is full before any call to isNullTable can reach it.
      sNullSupportedTables = new HashSet();
      sNullSupportedTables.add(F4801Z1_TABLE);
      sNullSupportedTables.add(SUPPLY_TABLE);
      sNullSupportedTables.add(DEMAND_TABLE);
      sNullSupportedTables.add(STEP_TABLE);
      sNullSupportedTables.add(STEP_LINK_TABLE);
      sNullSupportedTables.add(WORK_ORDER_HEADER_TABLE);
      sNullSupportedTables.add(OUTSIDE_SUPPLY_TABLE);
      sNullSupportedTables.add(ITEM_BALANCE_TABLE);
      sNullSupportedTables.add(DEMAND_ITEM_TABLE);
      sNullSupportedTables.add(END_ITEM_DEMAND_TABLE);
      sNullSupportedTables.add(IMPORT_TRANX_LOG_TABLE);
      sNullSupportedTables.add(DBVW_STEP_TABLE);
      sNullSupportedTables.add(DBVW_STEP_LINK_TABLE);
      sNullSupportedTables.add(DBVW_DEMAND_TABLE);
      sNullSupportedTables.add(DBVW_END_ITEM_DMD_TABLE);
      sNullSupportedTables.add(DBVW_STEP_STAT_MOD_TABLE);
      sNullSupportedTables.add(WORK_ORDER_MOD_TABLE);
      sNullSupportedTables.add(DBVW_ITEM_HEADER_TABLE);
      sNullSupportedTables.add(ITEM_DEL_TABLE);
      sNullSupportedTables.add(DBVW_RTG_HEADER_TABLE);
      sNullSupportedTables.add(DBVW_COMPONENT_TABLE);
      sNullSupportedTables.add(DBVW_RTG_STEP_TABLE);
      sNullSupportedTables.add(DBVW_WO_DELETE_TABLE);
      sNullSupportedTables.add(DBVW_OUTSUPPLY_DELETE_TABLE);
      sNullSupportedTables.add(ITEM_BOP_DELETE_TABLE);
      sNullSupportedTables.add(SYNQUEST_JDE_XREF_TABLE);
   }
   
   /**
    * Private so the class is used only through its static lookup.
    */
   private NullTables()
   {
   }
   
   /**
    * Exact match against the set. For example "Supply" gives true, but "SUPPLY" or "supply" gives
    * false. A null name gives false, because null is never added to the set.
    */
   static boolean isNullTable(String tableName)
   {
      return sNullSupportedTables.contains(tableName);
   }
}
