package com.brivoza.base.datatypes;

/** Unsigned 32-bit integer, stored in a long.
 *
 */
public class UnsignedInt extends Number implements Comparable {

    /** Minimum value that an UnsignedInt can maintain. */
    public static final long MIN_VALUE = 0;

    /** Maximum value that an UnsignedInt can maintain. */
    public static final long MAX_VALUE = 4294967295L;

    /** Number storage. */
    private long mValue;

    /** Creates a new instance of UnsignedInt with a long value.
     *
     *  @param value the value this UnsignedInt should hold.
     */
    public UnsignedInt(long value) {
        validateRange(value);
        mValue = value;
    }

    /** Creates a new instance of UnsignedInt with a long value.
     *
     *  @param value the value this UnsignedInt should hold.
     */
    public UnsignedInt(Long value) {
        validateRange(value.longValue());
        mValue = value.longValue();

    }

    /** Creates a new instance of UnsignedInt with an arbitrary int value.
     *
     *  @param value the value this UnsignedInt should hold.
     */
    public UnsignedInt(int value) {
        // Any int is accepted: a negative value is read as its unsigned bit pattern, e.g. -1
        // becomes 4294967295.
        mValue = convertSignedIntToUnsignedLong(value);
    }

    /** Creates a new instance of UnsignedInt with an arbitrary int value.
     *
     *  @param value the value this UnsignedInt should hold.
     */
    public UnsignedInt(Integer value) {
        mValue = convertSignedIntToUnsignedLong(value.intValue());
    }

    /** Creates a new instance of UnsignedInt with a String value.
     *
     *  @param value the value this UnsignedInt should hold.
     */
    public UnsignedInt(String value) {
        // Parsing happens twice; a malformed or null string throws NumberFormatException before
        // any range check.
        validateRange(Long.parseLong(value, 10));
        mValue = Long.parseLong(value, 10);
    }

    /** Evaluates this object as a primitive signed int.
     *
     * @return this object as a primitive signed int.
     */
    @Override
	public int intValue() {
        // Values above Integer.MAX_VALUE wrap to negative ints, e.g. 4294967295 gives -1, keeping
        // the same 32 bits.
        return convertUnsignedLongToSignedInt(this.mValue);
    }

    /** Evaluates this object as a primitive signed long.
     *
     * @return this object as a primitive signed long.
     */
    @Override
	public long longValue() {
        return mValue;
    }

    /** Evaluates this object as a primitive float.
     *
     * @return this object as a primitive float.
     */
    @Override
	public float floatValue() {
        // Float has a 24-bit mantissa, so large values such as 4294967295 lose precision.
        return mValue;
    }

    /** Evaluates this object as a primitive double.
     *
     * @return this object as a primitive double.
     */
    @Override
	public double doubleValue() {
        return mValue;
    }

    /** Compares this object to another. Returns -1 if less than, 0 if
     * equal, and 1 if greater than.
     *
     * @return -1 if less than, 0 if equal, 1 if greater than.
     */
    public int compareTo(UnsignedInt that) {
        // Both values lie in 0 to 4294967295, so this difference cannot overflow a long.
        long ret_val = this.mValue - that.mValue;
        return (ret_val == 0) ? 0 : (ret_val < 0L) ? -1 : 1;
    }

    /** Compares this object to another. Returns -1 if less than, 0 if
     * equal, and 1 if greater than.
     *
     * @return -1 if less than, 0 if equal, 1 if greater than.
     */
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not an UnsignedInt.
        return this.compareTo((UnsignedInt) o);
    }

    /** Returns true if this object equals another.
     *
     * @return true if this object equals another.
     */
    @Override
	public boolean equals(Object o) {
        if (o instanceof UnsignedInt) {
            return mValue == ((UnsignedInt) o).mValue;
        } else {
            return false;
        }
    }

    /** Returns the hash code for this object.
     *
     * @return the hash code for this object.
     */
    @Override
	public int hashCode() {
        // Since mValue is never negative and fits in 32 bits, the high half is zero and the hash
        // is the low 32 bits.
        return (int) (mValue ^ (mValue >> 32));
    }

    /** Returns a string representation of this object. Overrides Object.toString().
     *
     * @return a string representation of this object.
     */
    @Override
	public String toString() {
        return String.valueOf(this.mValue);
    }

    /** Code for taking a signed int and turning it into an unsigned long.
     *
     * @param i the integer to convert.
     * @return the value in long form.
     */
    private long convertSignedIntToUnsignedLong(int i) {
        // Adds 2^32 to negative inputs, e.g. -2147483648 gives 2147483648; non-negative ints keep
        // their value.
        return i < 0 ? 0x100000000L + i : i;
    }

    /** Code for taking an unsigned long and turning it into a signed int.
     *
     * @param l the long int to convert.
     * @return the converted value (signed int).
     * @throws java.lang.NumberFormatException when l is less than MIN_VALUE (cannot be negative).
     * @throws java.lang.NumberFormatException when l is greater than MAX_VALUE (out of range).
     */
    private int convertUnsignedLongToSignedInt(long l) throws NumberFormatException{

        // Constructors already enforce the range, so these checks guard only against direct
        // misuse.
        if (l < MIN_VALUE) {
            throw new NumberFormatException("Value cannot be signed.");
        }
        else if (l > MAX_VALUE) {
            throw new NumberFormatException("Value is greater than what will fit in the 32 bit range of an \'int\' (max value: " + MAX_VALUE);
        }
        else {
            // Values up to Integer.MAX_VALUE map directly; larger ones subtract 2^32, the inverse
            // of convertSignedIntToUnsignedLong.
            return ((l >= 0) && (l <= Integer.MAX_VALUE) 
                    ? new Long(l).intValue()
                    : new Long(l - 0x100000000L).intValue()
                   );
        }
    }

    /** Helper method - checks to see if the value provided is within the range of an unsigned int (4 bytes).<br>
     * Valid range: 0-4294967295.<br>
     * Throws an exception if out of range.
     *
     * @param value the value to check.
     * @throws NumberFormatException if outside the allotted range.
     */
    private void validateRange(long value) throws NumberFormatException {
        // Every long-based and String-based constructor calls this before storing, so mValue
        // always stays within 0 to MAX_VALUE.
        if (value < UnsignedInt.MIN_VALUE) {
            throw new NumberFormatException("Value for an UnsignedInt cannot be less than " + UnsignedInt.MIN_VALUE);
        }
        else if (value > UnsignedInt.MAX_VALUE) {
            throw new NumberFormatException("Value for an UnsignedInt cannot be greater than " + UnsignedInt.MAX_VALUE);
        }
    }
}
