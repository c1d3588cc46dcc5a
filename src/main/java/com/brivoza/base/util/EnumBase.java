package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses register instances per class in static maps keyed by Class; IDs and labels must be
 * unique within a class, and array indexes follow creation order starting at 0.
 */
public abstract class EnumBase {

	/**
	 * The class is looked up by name once and cached in enumBaseClass for later use.
	 */
	private static E1Logger sE1Logger = JdeLog.getE1Logger((EnumBase.enumBaseClass == null ? (EnumBase.enumBaseClass = classForName("com.brivoza.base.util.EnumBase")) : EnumBase.enumBaseClass).getName());

	// Each map holds the following data:
	/**
	 * A map from Enum class names to their corresponding last Enum ID. The
	 * next time a new Enum is created, this is how we will determine its ID.
	 * <Class, Short>
	 */
	private static Map sLastIDSetMap = new HashMap();

	/**
	 * A map from Enum class names to their corresponding array cursor position
	 * <Class, Short>
	 */
	private static Map sNextArrayIndexMap = new HashMap();

	/**
	 * A map of List class elements to enum objects mapped by ID. This allows
	 * multiple types of elements to be static for only one class. sClassToIDMap
	 * should always be used in conjunction with sClassToLabelMap
	 * <Class, Map<id, object>>
	 */
	private static Map sClassToIDMap = new HashMap();

	/**
	 * A map of List class elements to enum objects mapped by label. This allows
	 * multiple types of elements to be static for only one class. sClassToLabel
	 * should always be used in conjunction with sClassToID
	 * <Class, Map<label, object>>
	 */
	private static Map sClassToLabelMap = new HashMap();

	// the key of this Enum in its class's map in sClassToLabelMap
	private String mLabel = null;

	// the key of this Enum in its class's map in sClassToIDMap
	private short mID = 0;

	// the position of this Enum among the enums of its class, in creation order
	private short mArrayIndex = 0;

	/**
	 * @param label
	 *          string representation of this enumeration, not NULL
	 * @param derivedClass
	 *          the class inheriting from Enum, not NULL
	 */
	protected EnumBase(String label, Class derivedClass) {
		// Label uniqueness is checked before any registration, so a rejected duplicate leaves the
		// maps unchanged.
		if ((label == null) || (derivedClass == null)) { throw new IllegalArgumentException("label and derivedClass must both be non-null."); }

		if (getEnumFromLabelInternal(derivedClass, label) != null) { throw new IllegalArgumentException("Label value " + label +
				" already exists with enumerator " + getEnumFromLabel(derivedClass, label).toString() +
				". Cannot create two enums with the same label."); }

		mLabel = label;

		// sets up the static stuff for this enum
		initStaticMaps(derivedClass, null);
	}

	/**
	 * @param label
	 *          string representation of this enumeration, not NULL
	 * @param derivedClass
	 *          the class inheriting from Enum, not NULL
	 * @param value
	 *          the number representing this enumeration
	 */
	protected EnumBase(String label, Class derivedClass, short value) {
		// check to see that label and derivedClass are not null
		if ((label == null) || (derivedClass == null)) { throw new IllegalArgumentException("label and derivedClass must both be non-null."); }

		// check to assure value isn't a re-used value
		if (getEnumFromNumInternal(derivedClass, value) != null) { throw new IllegalArgumentException("Enum value " + value + " already exists with enumerator " +
				getEnumFromNum(derivedClass, value).toString() + ". Cannot create two enums with the same value."); }

		// Both the value and the label are checked before registering, so a failure on either
		// leaves no partial entry.
		if (getEnumFromLabelInternal(derivedClass, label) != null) { throw new IllegalArgumentException("Label value " + label +
				" already exists with enumerator " + getEnumFromLabel(derivedClass, label).toString() +
				". Cannot create two enums with the same label."); }

		mLabel = label;

		// sets up the static stuff for this enum
		initStaticMaps(derivedClass, new Short(value));
	}

	/**
	 * Allocates a new ID and array position for the enum being instantiated.
	 * Inserts the new Enum object into the ID and label maps, and advances the
	 * last ID set and the next array index for the current derived class
	 * 
	 * @param derivedClass
	 *          the class inheriting from Enum
	 * @param value
	 *          explicit ID for this enum, or null to use the next free one
	 */
	private void initStaticMaps(Class derivedClass, Short value) {
		synchronized (EnumBase.class) {
		// if this is the first enum of this class type, initialize
		if (!sLastIDSetMap.containsKey(derivedClass)) {
			// The first enum of a class seeds the ID counter with its explicit value, or 0 when
			// none is given.
			if (EnumBase.sE1Logger.isDebug()) EnumBase.sE1Logger.debug(LogUtils.SYS_BASE, "Initializing enumeration class: " + derivedClass, null, null, null);
			if (value == null)
				sLastIDSetMap.put(derivedClass, new Short((short) 0));
			else
				sLastIDSetMap.put(derivedClass, value);

			sNextArrayIndexMap.put(derivedClass, new Short((short) 0));
			sClassToIDMap.put(derivedClass, new HashMap());
			sClassToLabelMap.put(derivedClass, new HashMap());
		}

		// Without an explicit value the next ID is one past the last assigned one; explicit IDs 5
		// then auto gives 6.
		Short unitializedID = null;
		if (value == null) {
			unitializedID = (Short) sLastIDSetMap.get(derivedClass);
		} else
			unitializedID = value;

		mID = unitializedID.shortValue();

		mArrayIndex = ((Short) sNextArrayIndexMap.get(derivedClass)).shortValue();
		// The array index counter advances for every enum, regardless of how its ID was chosen.
		sNextArrayIndexMap.put(derivedClass, new Short((short) (mArrayIndex + 1)));

		Map idToObjectMap = (Map) sClassToIDMap.get(derivedClass);
		idToObjectMap.put(unitializedID, this);

		Map labelToObjectMap = (Map) sClassToLabelMap.get(derivedClass);
		labelToObjectMap.put(mLabel, this);

		// The counter follows the most recent ID, so an explicit value lower than earlier ones can
		// make a later auto ID collide; the auto path does not check the ID map.
		sLastIDSetMap.put(derivedClass, new Short((short) (mID + 1)));
		}
	}

	/**
	 * For a given enum class, and short value, return its Enum back.
	 * 
	 * @return The object associated with the passed class and number.
	 * @throws IllegalArgumentException
	 *           if one doesn't exist.
	 */
	protected static EnumBase getEnumFromNum(Class derivedClass, short value) {
		EnumBase result = getEnumFromNumInternal(derivedClass, value);
		if (result == null) { throw new IllegalArgumentException("The enumeration, " + derivedClass + ", does not have an enumeration with a value of " + value); }
		return result;
	}

	/**
	 * Returns null for an unknown class or value, where getEnumFromNum throws.
	 */
	private static EnumBase getEnumFromNumInternal(Class derivedClass, short num) {
		// get the map relevant to this class
		Map result = (Map) sClassToIDMap.get(derivedClass);
		if (result == null) return null;
		return (EnumBase) result.get(new Short(num));
	}

	/**
	 * For a given enum class, and a Label return its Enum back.
	 * 
	 * @return The object associated with the passed class and label.
	 * @throws IllegalArgumentException
	 *           if one doesn't exist.
	 */
	protected static EnumBase getEnumFromLabel(Class derivedClass, String label) {
		EnumBase result = getEnumFromLabelInternal(derivedClass, label);
		if (result == null) { throw new IllegalArgumentException("The enumeration, " + derivedClass + ", does not have an enumeration with a label of " + label); }
		return result;
	}

	private static EnumBase getEnumFromLabelInternal(Class derivedClass, String label) {
		// get the map relevant to this class
		Map result = (Map) sClassToLabelMap.get(derivedClass);
		if (result == null) return null;
		return (EnumBase) result.get(label);
	}

	protected static Collection getValues(Class derivedClass) {
		// get the map relevant to this class
		Map result = (Map) sClassToLabelMap.get(derivedClass);
		// Null, not an empty collection, when no enum of the class was created; the view is live.
		if (result == null) return null;
		return result.values();
	}

	protected static int getNumOfEnum(Class derivedClass) {
		// get the map relevant to this class
		Map result = (Map) sClassToLabelMap.get(derivedClass);
		// Throws NullPointerException when no enum of the class exists yet.
		return result.size();
	}

	public String toString() {
		return mLabel;
	}

	public short toShort() {
		return mID;
	}

	public int toInt() {
		return mID;
	}

	/**
	 * Get the position of this enumerator among the enumerators of its class,
	 * in creation order.
	 * 
	 * @return <code>short</code> array index
	 */
	public short getArrayIndex() {
		return mArrayIndex;
	}

	// Resolves a class by name for the logger lookup above
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	static Class enumBaseClass;

}
