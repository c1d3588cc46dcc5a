/*
 * Wraps a forward-only result set so callers can read rows by absolute position, including
 * negative positions counted back from the end. Each row pulled from the wrapped set is stored in
 * a buffer keyed by row number. mCurrentRow is the caller's position and mLastRowFetched is the
 * highest position read from the wrapped set; when the two are equal the next read goes to the
 * wrapped set, otherwise it comes from the buffer. A forward jump past that read edge reads and
 * buffers every row in between. All state is guarded by one lock object, and every fetch after
 * close fails.
 */
package com.brivoza.database.impl.resultset;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.CachedArrayList;
import com.brivoza.base.util.FiniteHashMap;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBResultSet;

public class JDBCachedScrollableResultSet extends JDBResultSetDelegate
    implements JDBResultSet {
  private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBCachedScrollableResultSet.class);

  /**
   * Maps a row number, as an Integer, to its row; an earlier row with no entry here is reported as
   * no longer available rather than read again.
   */
  private FiniteHashMap mBuffer;
  private boolean mClosed;
  /**
   * -1 means before the first row; both positions start equal so the first fetch goes to the
   * wrapped set.
   */
  private int mCurrentRow;
  private int mLastRowFetched;
  private Object mLock;

  public JDBCachedScrollableResultSet(JDBResultSet pResultSet)
      throws JDBException {
    super(pResultSet);
    mBuffer = new FiniteHashMap(200, 10);
    mClosed = false;
    mCurrentRow = -1;
    mLastRowFetched = -1;
    mLock = new Object();
  }

  private void checkClosed()
      throws JDBException {
    if (mClosed) {
      throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
    }
  }

  /**
   * The flag is set under the lock, so a fetch already running in another thread finishes first
   * and later fetches fail in checkClosed.
   */
  public void close()
      throws JDBException {
    synchronized (mLock) {
      mClosed = true;
      super.close();
    }
  }

  public void deleteCurrent()
      throws JDBException {
    // Only the wrapped set's own current row can be deleted, and that row sits at the last
    // position read from it; a buffered earlier row cannot be reached that way.
    if (mCurrentRow == mLastRowFetched) {
      super.deleteCurrent();
    } else {
      throw new JDBException(JDBErrorCode.ROW_DATA_NO_LONGER_AVAILABLE,
          Integer.toString(mCurrentRow));
    }
  }

  public JDBFieldMap fetchAbsolute(int pRow)
      throws JDBException {
    synchronized (mLock) {
      checkClosed();
      if (pRow < 0) {
        // Negative rows count back from the end, which needs every row read first.
        return fetchAbsolute(normalizeNegativeRow(pRow));
      } else if (pRow <= mLastRowFetched) {
        if (sE1Logger.isDebug()) {
          StringBuffer logMsg = new StringBuffer(
              "Fetch absolute with postive, already fetched row (");
          logMsg.append(pRow);
          logMsg.append(").");
          sE1Logger.debug(LogUtils.SYS_JDBJ, logMsg.toString(), null, null, null);
        }

        JDBFieldMap row = fetchFromBuffer(pRow);
        mCurrentRow = pRow;
        return row;
      } else {
        // Moving the position to the read edge makes fetchNext(int) take its physical branch, so
        // each skipped row is read and buffered. Example: with rows 0 to 4 read, pRow 7 asks for 3
        // rows (5, 6, 7) and rows[2] is row 7.
        mCurrentRow = mLastRowFetched;
        int rowsToFetch = pRow - mLastRowFetched;
        if (sE1Logger.isDebug()) {
          StringBuffer logMsg = new StringBuffer(90);
          logMsg.append(
              "Fetch absolute with postive, not-already-fetched row (").append(
              pRow).append("), need to fetch ");
          logMsg.append(rowsToFetch).append(" rows.");
          sE1Logger.debug(LogUtils.SYS_JDBJ, logMsg.toString(), null, null, null);
        }

        JDBFieldMap[] rows = fetchNext(rowsToFetch);
        if (rows.length < rowsToFetch) {
          // Fewer rows than asked means the set ended before pRow.
          return null;
        } else {
          return rows[rowsToFetch - 1];
        }
      }
    }
  }

  public JDBFieldMap[] fetchAbsolute(int pStartingRow, int pRows)
      throws JDBException {
    // -1 means read to the end; 0 gives an empty array.
    if (pRows < -1) {
      throw new JDBException(JDBErrorCode.FETCH_SIZE_NOT_VALID, new Integer(
          pRows));
    }

    synchronized (mLock) {
      checkClosed();
      if (pStartingRow < 0) {
        return fetchAbsolute(normalizeNegativeRow(pStartingRow), pRows);
      } else {
        if (sE1Logger.isDebug()) {
          StringBuffer logMsg = new StringBuffer(90);
          logMsg.append(
              "Fetch absolute with postive, not-already-fetched row (").append(
              pStartingRow).append("), fetch size = ");
          logMsg.append(pRows).append(" rows.");
          sE1Logger.debug(LogUtils.SYS_JDBJ, logMsg.toString(), null, null, null);
        }

        CachedArrayList rows = new CachedArrayList(JDBFieldMap.class);
        boolean eof = false;
        int i = 0;
        int row = pStartingRow;

        // Each row goes through the single-row fetchAbsolute, so it is served from the buffer or
        // read as needed; the nested synchronized call does not block because Java monitors are
        // re-entrant.
        while (((i < pRows) || (pRows == -1)) && (eof == false)) {
          JDBFieldMap thisRow = fetchAbsolute(row);
          if (thisRow == null) {
            eof = true;
          } else {
            rows.add(thisRow);
          }
          i++;
          row++;
        }

        JDBFieldMap[] returnRows = (JDBFieldMap[]) rows.getCachedArray();
        if (sE1Logger.isDebug()) {
          sE1Logger.debug(LogUtils.SYS_JDBJ, "Fetch absolute found " + returnRows.length +
              " rows.", null, null, null);
        }

        return returnRows;
      }
    }
  }

  private JDBFieldMap fetchFromBuffer(int pRow)
      throws JDBException {
    JDBFieldMap row = (JDBFieldMap) mBuffer.get(new Integer(pRow));
    if (sE1Logger.isDebug()) {
      StringBuffer logMsg = new StringBuffer(50);
      String result = (row == null) ? " not found." : " found.";

      logMsg.append("Fetching row ").append(pRow).append(
          " from fetch buffer...").append(result);
      sE1Logger.debug(LogUtils.SYS_JDBJ, logMsg.toString(), null, null, null);
    }

    // A missing entry below the read edge means the row was buffered but is gone. At the edge
    // itself a missing entry is how end of data shows after a short batch, so null is returned.
    if ((row == null) && (pRow < mLastRowFetched)) {
      throw new JDBException(JDBErrorCode.ROW_DATA_NO_LONGER_AVAILABLE,
          Integer.toString(pRow));
    }

    return row;
  }

  public JDBFieldMap fetchNext()
      throws JDBException {
    synchronized (mLock) {
      checkClosed();
      if (mCurrentRow == mLastRowFetched) {
        if (sE1Logger.isDebug()) {
          sE1Logger.debug(LogUtils.SYS_JDBJ, "Fetching row " + (mCurrentRow + 1) +
              " from physical result set.", null, null, null);
        }
        // The row is buffered even when null, so at end of data mLastRowFetched lands on the slot
        // holding that null.
        JDBFieldMap row = super.fetchNext();

        mBuffer.put(new Integer(++mCurrentRow), row);
        mLastRowFetched = mCurrentRow;
        return row;
      }

      // Behind the read edge, the next row is replayed from the buffer.
      mCurrentRow++;
      return fetchFromBuffer(mCurrentRow);
    }
  }

  public JDBFieldMap[] fetchNext(int pRows)
      throws JDBException {
    synchronized (mLock) {
      checkClosed();
      if (pRows < -1) {
        throw new JDBException(JDBErrorCode.FETCH_SIZE_NOT_VALID,
            new Integer(pRows));
      }

      if (mCurrentRow == mLastRowFetched) {
        if (sE1Logger.isDebug()) {
          StringBuffer logMsg = new StringBuffer(70);
          logMsg.append("Fetching ").append(pRows).append(" rows starting at ");
          logMsg.append(mCurrentRow + 1).append(" from physical result set.");
          sE1Logger.debug(LogUtils.SYS_JDBJ, logMsg.toString(), null, null, null);
        }
        JDBFieldMap[] rows = super.fetchNext(pRows);

        for (int i = 0; i < rows.length; i++) {
          mBuffer.put(new Integer(++mCurrentRow), rows[i]);
        }

        // A full batch leaves the edge on the last row read. A short batch, which is always the
        // case for -1, means end of data, so the edge moves one past it to a slot with no entry,
        // which later reads as null.
        if (rows.length == pRows) {
          mLastRowFetched = mCurrentRow;
        } else {
          mLastRowFetched = ++mCurrentRow;
        }

        return rows;
      } else {
        // Behind the read edge, rows are taken one at a time so buffered rows are replayed before
        // any new physical read.
        CachedArrayList rows = new CachedArrayList(JDBFieldMap.class);
        boolean eof = false;

        for (int i = 0; ((i < pRows) || (pRows == -1)) && (eof == false); i++) {
          JDBFieldMap thisRow = fetchNext();
          if (thisRow == null) {
            eof = true;
          } else {
            rows.add(thisRow);
          }
        }

        return (JDBFieldMap[]) rows.getCachedArray();
      }
    }
  }

  public boolean isScrollable() {
    return true;
  }

  private int normalizeNegativeRow(int pStartingRow)
      throws JDBException {
    if (pStartingRow < 0) {
      if (sE1Logger.isDebug()) {
        sE1Logger.debug(LogUtils.SYS_JDBJ,
            "Fetch absolute with negative row (" + pStartingRow +
            ") will fetch all and then count backwards.", null, null, null);
      }
      // Reads everything still unread. Example on a fresh set of 10 rows: the batch stores rows 0
      // to 9 and leaves mLastRowFetched at 10, so -1 maps to 9 and -10 maps to 0.
      fetchNext(-1);
      int positiveRow = mLastRowFetched + pStartingRow;
      if (sE1Logger.isDebug()) {
        StringBuffer logMsg = new StringBuffer(286);
        logMsg.append(
            "Fetch absolute with negative row (").append(pStartingRow);
        logMsg.append(
            ") turned into fetch absolute with positive row (").append(
            positiveRow).append(").");
        sE1Logger.debug(LogUtils.SYS_JDBJ, logMsg.toString(), null, null, null);
      }

      // Going back further than the first row, such as -11 in that example, gives -1 and is mapped
      // to 11, one past the edge, where no row exists.
      return (positiveRow < 0) ? mLastRowFetched + 1 : positiveRow;
    } else {
      return pStartingRow;
    }
  }

  public void updateCurrent(JDBFieldMap pRowContents)
      throws JDBException {
    // As with deleteCurrent, only the row the wrapped set is positioned on can be changed.
    if (mCurrentRow == mLastRowFetched) {
      super.updateCurrent(pRowContents);
    } else {
      throw new JDBException(JDBErrorCode.ROW_DATA_NO_LONGER_AVAILABLE,
          Integer.toString(mCurrentRow));
    }
  }
}
