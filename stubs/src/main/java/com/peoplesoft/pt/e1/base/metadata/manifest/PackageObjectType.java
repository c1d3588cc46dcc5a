/*
 * Stand-in for the package manifest API (com.peoplesoft.pt.e1.base.metadata.manifest), outside
 * code that no registry serves. Only the members the program calls: SpecMapControler and
 * SOManifestFactory read a deployed package's manifest through it; PackageLookupService
 * supplies the implementation.
 */
package com.peoplesoft.pt.e1.base.metadata.manifest;

/**
 * The type of an object of a package. toShort gives the code SpecMapControler switches on.
 */
public final class PackageObjectType {

    public static final PackageObjectType APPLICATION = new PackageObjectType(1, "APPLICATION");
    public static final PackageObjectType BSFN = new PackageObjectType(2, "BSFN");
    public static final PackageObjectType VIEW = new PackageObjectType(3, "VIEW");
    public static final PackageObjectType TABLE = new PackageObjectType(4, "TABLE");
    public static final PackageObjectType DATA_STRUCTURE = new PackageObjectType(5, "DSTR");
    public static final PackageObjectType REPORT = new PackageObjectType(6, "REPORT");
    public static final PackageObjectType NER = new PackageObjectType(7, "NER");
    public static final PackageObjectType TER = new PackageObjectType(8, "TER");

    private static final PackageObjectType[] ALL = { APPLICATION, BSFN, VIEW, TABLE, DATA_STRUCTURE, REPORT, NER, TER };

    private final short code;
    private final String name;

    private PackageObjectType(int code, String name) {
        this.code = (short) code;
        this.name = name;
    }

    /**
     * @return the type with that name (as toString gives it), or null
     */
    public static PackageObjectType fromString(String name) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].name.equalsIgnoreCase(name)) {
                return ALL[i];
            }
        }
        return null;
    }

    public short toShort() {
        return code;
    }

    public String toString() {
        return name;
    }
}
