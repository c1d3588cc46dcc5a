package com.brivoza.database.services.security;

/**
 * The permissions a security entry grants or denies.
 */
public final class SecurityEntryFlagType
{
    public static final SecurityEntryFlagType VIEW = new SecurityEntryFlagType("View");
    public static final SecurityEntryFlagType ADD = new SecurityEntryFlagType("Add");
    public static final SecurityEntryFlagType CHANGE = new SecurityEntryFlagType("Change");
    public static final SecurityEntryFlagType DELETE = new SecurityEntryFlagType("Delete");
    public static final SecurityEntryFlagType RUN = new SecurityEntryFlagType("Run");
    /**
     * On the exclusive row security entry: "1" makes row security inclusive.
     */
    public static final SecurityEntryFlagType EXCLUSIVE = new SecurityEntryFlagType("Exclusive");

    private final String mName;

    /**
     * The private constructor makes the six constants the only instances. Identity equality is
     * then enough for their use as map keys.
     */
    private SecurityEntryFlagType(String name)
    {
        mName = name;
    }

    /**
     * Shown only in SecurityEntry.toString output.
     */
    public String toString()
    {
        return mName;
    }
}
