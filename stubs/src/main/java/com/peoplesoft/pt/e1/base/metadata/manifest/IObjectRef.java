/*
 * Stand-in for the package manifest API (com.peoplesoft.pt.e1.base.metadata.manifest), outside
 * code that no registry serves. Only the members the program calls: SpecMapControler and
 * SOManifestFactory read a deployed package's manifest through it; PackageLookupService
 * supplies the implementation.
 */
package com.peoplesoft.pt.e1.base.metadata.manifest;

/**
 * An object of a package, by name and type.
 */
public interface IObjectRef {

    String getObjectName();

    PackageObjectType getObjectType();
}
