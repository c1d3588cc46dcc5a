/*
 * OCMKey is an identity for cached lookup entries, built from user or role, environment, object
 * name, object type and an optional override. Equality and the hash code both use all five fields.
 * The hash and the text form are computed lazily and cached, and each setter clears both caches.
 * The key can also act as a pattern through isPartialOf, where null environment, name or type
 * fields match anything.
 */
package com.brivoza.database.services.ocm;

import com.brivoza.base.util.Prototype;
import com.brivoza.database.services.base.JDBServiceKey;
import com.brivoza.services.objectlookup.ObjectType;

class OCMKey implements JDBServiceKey, Prototype
{
    /**
     * Cached result of toString; null means it has to be rebuilt.
     */
    private String asString;
	private ObjectType objectType;
	private String environment;
	private String objectName;
	private String userOrRole;
	private String override;
    /**
     * -1 marks the hash as not yet computed; hashCode() fills it on first use.
     */
    private int    hashCode = -1;
	
    /**
     * Leaves every field null, so the key is filled in through the package-private setters.
     */
    OCMKey()
    {
    }

    OCMKey(String userOrRole, String environment, 
		String objectName, ObjectType objectType)
    {
        this(userOrRole, environment, objectName, objectType, null);
    }

    OCMKey(String userOrRole, String environment, 
        String objectName, ObjectType objectType, String override) 
    {
		this.userOrRole = userOrRole;
		this.environment = environment;
		this.objectName = objectName;
		this.objectType = objectType; 
        this.override = override;
    }

	ObjectType getObjectType() {
		return objectType;
	}

	String getEnvironment() {
		return environment;
	}

	String getObjectName() {
		return objectName;
	}

	String getUserOrRole() {
		return userOrRole;
	}

	String getOverride() {
		return override;
	}

	public boolean equals(Object o)
	{
		if (o == this) {
			return true;
		}
		if (!( o instanceof OCMKey )) {
			return false;
		}

		OCMKey key = (OCMKey)o;
		// Comparing the cached hashes first rejects most unequal keys before any string
		// comparisons.
		if (key.hashCode() != hashCode()) {
            return false;
        }

        // Strings are compared null-safely, while objectType is compared by identity.
        return nullSensitiveCompare(userOrRole, key.userOrRole) &&
            nullSensitiveCompare(environment, key.environment) &&
            nullSensitiveCompare(objectName, key.objectName) &&
            objectType == key.objectType &&
            nullSensitiveCompare(override, key.override);
	}
	
	public int hashCode()
	{
        if (hashCode == -1) {
            hashCode = calculateHashCode();
        } 
        return hashCode;
	} 

    private int calculateHashCode()
    {
        // Each non-null field folds in as 37*h + field.hashCode(), and null fields are skipped
        // entirely. With only userOrRole set to a value hashing to 5, the result is 37*17 + 5 =
        // 634.
        int hashCode = 17;

        if (userOrRole != null) {
            hashCode = 37*hashCode + userOrRole.hashCode();
        }
        if (environment != null) {
            hashCode = 37*hashCode + environment.hashCode();
        }
        if (objectName != null) {
            hashCode = 37*hashCode + objectName.hashCode();
        }
        if (objectType != null) {
            hashCode = 37*hashCode + objectType.hashCode();
        }
        if (override != null) {
            hashCode = 37*hashCode + override.hashCode();
        }

        return hashCode;
	} 

	public boolean isPrimable() {
		return true;
	}

	/**
	 * This key acts as a pattern: userOrRole must match exactly, and a null environment,
	 * objectName or objectType matches any value in the other key. The override is not consulted,
	 * so keys that differ only by override all match.
	 */
	public boolean isPartialOf(JDBServiceKey key) {
		if (key == this) {
			return true;
		}
		if (!( key instanceof OCMKey )) {
			return false;
		}
		OCMKey p = (OCMKey)key;
		if (!userOrRole.equals(p.userOrRole)) {
			return false;
		}
		if (environment != null && !environment.equals(p.environment)) {
			return false;
		}
		if (objectName != null && !objectName.equals(p.objectName)) {
			return false;
		}
		if (objectType != null && objectType != p.objectType) {
			return false;
		}
		return true;
	}

	/**
	 * The key offers no broader partial keys to look up.
	 */
	public JDBServiceKey[] getPartials() {
		return new JDBServiceKey[] {};
	}  

	/**
	 * The copy gets all five fields but none of the cached values, so it recomputes its own hash
	 * and text.
	 */
	public Object newCopy() {
        return new OCMKey(userOrRole, environment, objectName, objectType, override);
	}

	void setObjectType(ObjectType objectType)
	{
		this.objectType = objectType;
        // Each setter clears both caches because the hash and text depend on every field.
        hashCode = -1;
        asString = null;
	}

	void setEnvironment(String environment)
	{
		this.environment = environment;
        hashCode = -1;
        asString = null;
	}

	void setObjectName(String objectName)
	{
		this.objectName = objectName;
        hashCode = -1;
        asString = null;
	}

	void setUserOrRole(String userOrRole)
	{
		this.userOrRole = userOrRole;
        hashCode = -1;
        asString = null;
	}

	void setOverride(String override)
	{
		this.override = override;
        hashCode = -1;
        asString = null;
	}
    
    /**
     * Two nulls are equal, exactly one null is unequal, and otherwise equals() decides.
     */
    private static final boolean nullSensitiveCompare(Object o1, Object o2) {
        if (o1 == null) {
            return (o2 == null);
        }
        if (o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    public String toString() 
    {
        if (asString == null) {
            // Null fields print as "null", so a key with only user "U" and environment "E" reads
            // "U-E-null-null-null".
            StringBuffer buf = new StringBuffer(50);
            buf.append(userOrRole);
            buf.append('-');
            buf.append(environment);
            buf.append('-');
            buf.append(objectName);
            buf.append('-');
            buf.append(objectType);
            buf.append('-');
            buf.append(override);        
            asString = buf.toString();
        }
        return asString;
    }
}
