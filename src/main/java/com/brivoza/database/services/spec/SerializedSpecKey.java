package com.brivoza.database.services.spec;

import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.util.Prototype;
import com.brivoza.database.services.base.JDBBaseServiceKey;
import com.brivoza.database.services.base.JDBServiceKey;

/**
 * Key of a serialized spec: spec reference, user and language. A null part matches any value,
 * a reference without a type matches every type of the name, and '%' in the name is a wildcard;
 * such keys select or refresh several specs at once.
 */
public class SerializedSpecKey extends JDBBaseServiceKey implements Prototype {

	private SpecReference mSpecReference;
	private String mUser;
	private String mLanguage;
	private boolean mPersonalSpecs;

	public SerializedSpecKey() {
	}

	SerializedSpecKey(SpecReference specReference, String user, String language) {
		mSpecReference = specReference;
		mUser = user;
		mLanguage = language;
	}

	public void setSpecReference(SpecReference specReference) {
		mSpecReference = specReference;
	}

	public void setUser(String user) {
		mUser = user;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	/**
	 * Whether the key reads personal specs; it does not take part in equality.
	 */
	public void setPersonalSpecs(boolean personalSpecs) {
		mPersonalSpecs = personalSpecs;
	}

	SpecReference getSpecReference() {
		return mSpecReference;
	}

	String getUser() {
		return mUser;
	}

	String getLanguage() {
		return mLanguage;
	}

	boolean isPersonalSpecs() {
		return mPersonalSpecs;
	}

	public Object newCopy() {
		SerializedSpecKey copy = new SerializedSpecKey(mSpecReference, mUser, mLanguage);
		// The personal flag is copied although equals and hashCode ignore it.
		copy.mPersonalSpecs = mPersonalSpecs;
		return copy;
	}

	/**
	 * True when every part this key gives matches the other key.
	 */
	public boolean isPartialOf(JDBServiceKey serviceKey) {
		if (!(serviceKey instanceof SerializedSpecKey)) {
			return false;
		}
		SerializedSpecKey other = (SerializedSpecKey) serviceKey;
		if (mSpecReference != null) {
			SpecReference ref = other.mSpecReference;
			if (ref == null) {
				return false;
			}
			// Types are compared by identity; a key without a type matches any type.
			if (mSpecReference.getType() != null && mSpecReference.getType() != ref.getType()) {
				return false;
			}
			if (!matches(mSpecReference.getName(), ref.getName())) {
				return false;
			}
		}
		// A null part here matches anything, but a given part needs an equal value, so a null on
		// the other key never matches it.
		return (mUser == null || mUser.equals(other.mUser))
			&& (mLanguage == null || mLanguage.equals(other.mLanguage));
	}

	/**
	 * Matches a name against a pattern in which '%' stands for any text.
	 */
	static boolean matches(String pattern, String name) {
		if (pattern.indexOf('%') < 0) {
			return pattern.equals(name);
		}
		StringBuffer regex = new StringBuffer();
		// The limit -1 keeps trailing empty parts, so "AB%" becomes \QAB\E.*\Q\E and still matches
		// any name starting with AB.
		String[] parts = pattern.split("%", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regex.append(".*");
			}
			regex.append(java.util.regex.Pattern.quote(parts[i]));
		}
		// matches() needs the whole name to fit, and regex characters in the pattern stay literal
		// because each part is quoted. A null name throws here, while the exact branch gives
		// false.
		return name.matches(regex.toString());
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof SerializedSpecKey)) {
			return false;
		}
		SerializedSpecKey other = (SerializedSpecKey) obj;
		// Equality is exact and ignores wildcards: a key for "A%" equals only another "A%" key.
		return same(mSpecReference, other.mSpecReference) && same(mUser, other.mUser)
			&& same(mLanguage, other.mLanguage);
	}

	private static boolean same(Object a, Object b) {
		return (a == null) ? b == null : a.equals(b);
	}

	public int hashCode() {
		int result = 17;
		result = 37 * result + (mSpecReference == null ? 0 : mSpecReference.hashCode());
		result = 37 * result + (mUser == null ? 0 : mUser.hashCode());
		result = 37 * result + (mLanguage == null ? 0 : mLanguage.hashCode());
		return result;
	}

	public String toString() {
		return mSpecReference + "/" + mUser + "/" + mLanguage;
	}
}
