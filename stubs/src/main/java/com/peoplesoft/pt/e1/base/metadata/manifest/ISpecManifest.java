/*
 * Stand-in for the package manifest API (com.peoplesoft.pt.e1.base.metadata.manifest), outside
 * code that no registry serves. Only the members the program calls: SpecMapControler and
 * SOManifestFactory read a deployed package's manifest through it; PackageLookupService
 * supplies the implementation.
 */
package com.peoplesoft.pt.e1.base.metadata.manifest;

/**
 * The manifest of a deployed package: its name and the update packages applied to it, each with
 * the objects it changed.
 */
public interface ISpecManifest {

    String getPackageName();

    /**
     * @return the names of the update packages applied to the package, in the order applied
     */
    String[] getUpdatePackageNames();

    /**
     * @return the objects the update package changed
     */
    IObjectRef[] getUpdatedObjects(String updatePackageName);
}
