/*
 * Equality and hashing depend only on the wrapped data source, so two augmentations match exactly
 * when their sources are equal or both null. The hash is computed lazily, cached in a field, and
 * cleared by the setter. newCopy builds a new augmentation around the same data source reference.
 */
package com.brivoza.database.services.base;

import com.brivoza.base.util.Prototype;
import com.brivoza.services.objectlookup.DatabaseDataSource;

/**
 * This augmentation augments the service key with the database data source it is bound to, so that
 * equal service keys of different data sources can be told apart.
 */
class JDBServiceKeyAugmentation implements Prototype {
	private DatabaseDataSource mDatabaseDataSource;

	/**
	 * A value of -1 means the hash has not been computed yet; a computed hash of -1 is just
	 * recomputed on each call.
	 */
	private int mHashCode = -1;

	JDBServiceKeyAugmentation() {
	}

	JDBServiceKeyAugmentation(DatabaseDataSource pDatabaseDataSource) {
		mDatabaseDataSource = pDatabaseDataSource;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object pObject) {
		if (pObject == this) {
			return true;
		}
		if (!(pObject instanceof JDBServiceKeyAugmentation)) {
			return false;
		}

		JDBServiceKeyAugmentation lOtherObject = (JDBServiceKeyAugmentation) pObject;
		// Comparing the cached hashes first rejects most unequal sources without calling the data
		// source's equals.
		if (lOtherObject.hashCode() != hashCode()) {
			return false;
		}

		boolean lEquals;
		if (mDatabaseDataSource == null) {
			lEquals = lOtherObject.mDatabaseDataSource == null;
		} else {
			lEquals = mDatabaseDataSource.equals(lOtherObject.mDatabaseDataSource);
		}
		return lEquals;
	}

	public int hashCode() {
		if (mHashCode == -1) {
			mHashCode = calculateHashCode();
		}
		return mHashCode;
	}

	public Object newCopy() {
		return new JDBServiceKeyAugmentation(mDatabaseDataSource);
	}

	void setDatabaseDataSource(DatabaseDataSource pDatabaseDataSource) {
		mDatabaseDataSource = pDatabaseDataSource;
		mHashCode = -1;
	}

	private int calculateHashCode() {
		int hash = 17;

		// With a null source the result is 17 * 37 = 629; otherwise it is 629 * 37 plus the
		// source's hash.
		hash = hash * 37;
		if (mDatabaseDataSource != null) {
			hash = hash * 37 + mDatabaseDataSource.hashCode();
		}

		return hash;
	}

	public String toString() {
		StringBuffer lToString = new StringBuffer(40);
		// A null source appends the text "null".
		lToString.append(mDatabaseDataSource);
		return lToString.toString();
	}
}
