/*
 * Answers package questions for a session from two sources: the OCM mapping supplies the
 * enterprise server, and spec.ini supplies the deployment status, package and update details. The
 * only state is the session, because each spec.ini method reloads the file through
 * loadSpecLocations. A missing file or a missing [SPEC LOCATIONS] section makes those methods
 * throw PackageLookupServiceException. getSpecManifest needs the PackageInfo that getPackageInfo
 * returns, and the manifest it builds resolves update objects on demand from the loaded file.
 */
package com.brivoza.database.services.packagelookup;

import com.brivoza.base.install.JDEPackageInfo;
import com.brivoza.base.install.PackageInfo;
import com.brivoza.base.install.PackageInfoManager;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.IniFile;
import com.brivoza.base.util.IniFileLoader;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.system.kernel.OCMInterfaceImpl;
import com.brivoza.system.kernel.UserEnv;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.security.Session;
import com.peoplesoft.pt.e1.base.metadata.manifest.IObjectRef;
import com.peoplesoft.pt.e1.base.metadata.manifest.ISpecManifest;
import com.peoplesoft.pt.e1.base.metadata.manifest.PackageObjectType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Finds the enterprise server of a session and the package deployed for a path code. The server
 * is the one the OCM maps the session's business functions to by default. The package comes from
 * spec.ini, section [SPEC LOCATIONS]:
 * <pre>
 * &lt;pathcode&gt;_Package=&lt;package&gt;        the deployed package
 * &lt;pathcode&gt;_DataSource=&lt;data source&gt;  where its specs are
 * DeploymentStatus=DEPLOYING|DEPLOYED|PRE_DEPLOYMENT   (optional; none: UNKNOWN)
 * &lt;package&gt;_Updates=&lt;update&gt;,...      update packages applied, in order (optional)
 * &lt;update&gt;_Objects=&lt;type&gt;:&lt;name&gt;,...  objects an update changed (optional)
 * </pre>
 */
public class PackageLookupService {

    /**
     * Used to warn about object entries that cannot be parsed.
     */
    private static E1Logger sE1Logger = JdeLog.getE1Logger(PackageLookupService.class.getName());

    /**
     * The server is found by asking the OCM for the mapping of object type BSFN and object name
     * DEFAULT.
     */
    static final String OBJECT_TYPE = "BSFN";
    static final String DEFAULT_OBJECT = "DEFAULT";
    /**
     * Suffixes are appended to a package or update name, e.g. package PKG1 gives key PKG1_Updates
     * and update U1 gives U1_Objects.
     */
    static final String DEPLOYMENT_STATUS = "DeploymentStatus";
    static final String UPDATES = "_Updates";
    static final String OBJECTS = "_Objects";

    private final Session mSession;

    /**
     * Rejecting a null session here lets the later methods use mSession without checking it.
     */
    public PackageLookupService(Session session, JDBDatabaseAccess control) throws PackageLookupServiceException {
        if (session == null) {
            throw new PackageLookupServiceException("No session for the package lookup");
        }
        mSession = session;
    }

    public EnterpriseServer getEnterPriseSvrHostPort() throws PackageLookupServiceException {
        UserEnv userEnv = mSession.getUserEnv();
        // A null user environment is handled like a missing mapping, so both cases end in the
        // exception below rather than a NullPointerException.
        HAP hap = userEnv == null ? null : new OCMInterfaceImpl().getHAP(userEnv, OBJECT_TYPE, DEFAULT_OBJECT);
        if (hap == null) {
            throw new PackageLookupServiceException("No enterprise server mapped for " + mSession);
        }
        return new EnterpriseServer(hap.getHost(), hap.getPort());
    }

    public ServerDeploymentStatus getServerDeploymentStatus(EnterpriseServer server) throws PackageLookupServiceException {
        // A missing key yields the empty default, which matches no status and falls through to
        // UNKNOWN; the comparisons ignore case, so a value of deployed gives DEPLOYED.
        String status = specLocations().getValue(PackageInfoManager.SPEC_LOCATIONS_SECTION, DEPLOYMENT_STATUS, "");
        if (status.equalsIgnoreCase(ServerDeploymentStatus.DEPLOYING.toString())) {
            return ServerDeploymentStatus.DEPLOYING;
        }
        if (status.equalsIgnoreCase(ServerDeploymentStatus.DEPLOYED.toString())) {
            return ServerDeploymentStatus.DEPLOYED;
        }
        if (status.equalsIgnoreCase(ServerDeploymentStatus.PRE_DEPLOYMENT.toString())) {
            return ServerDeploymentStatus.PRE_DEPLOYMENT;
        }
        return ServerDeploymentStatus.UNKNOWN;
    }

    public PackageInfo getPackageInfo(EnterpriseServer server, String pathcode) throws PackageLookupServiceException {
        IniFile ini = specLocations();
        // Both keys are the path code followed by PackageInfoManager's suffixes; each must be
        // present.
        String packageName = ini.getValue(PackageInfoManager.SPEC_LOCATIONS_SECTION, pathcode + PackageInfoManager.PACKAGENAME);
        String dataSource = ini.getValue(PackageInfoManager.SPEC_LOCATIONS_SECTION, pathcode + PackageInfoManager.DATASOURCENAME);
        // A missing package and a missing data source are reported with the same message.
        if (packageName == null || dataSource == null) {
            throw new PackageLookupServiceException("spec.ini names no package for path code " + pathcode);
        }
        return new JDEPackageInfo(packageName, dataSource);
    }

    public ISpecManifest getSpecManifest(PackageInfo packageInfo) throws PackageLookupServiceException {
        // These locals are final so the anonymous manifest can capture them; it reads update
        // objects from this loaded IniFile when asked instead of reloading spec.ini.
        final IniFile ini = specLocations();
        final String packageName = packageInfo.getPackageName();
        // Update names are read once, in the order listed; an absent key gives an empty array.
        final String[] updates = list(ini, packageName + UPDATES);
        return new ISpecManifest() {
            public String getPackageName() {
                return packageName;
            }

            public String[] getUpdatePackageNames() {
                return updates;
            }

            public IObjectRef[] getUpdatedObjects(String updatePackageName) {
                // Each entry has the form type:name, e.g. T:N splits at its first colon into type
                // text T and name N.
                String[] objects = list(ini, updatePackageName + OBJECTS);
                List refs = new ArrayList();
                for (int i = 0; i < objects.length; i++) {
                    int colon = objects[i].indexOf(':');
                    // An entry with no colon, or with null from fromString, is skipped with a
                    // warning instead of failing the whole manifest.
                    PackageObjectType type = colon < 0 ? null : PackageObjectType.fromString(objects[i].substring(0, colon));
                    if (type == null) {
                        sE1Logger.warn(LogUtils.SYS_JDBJ, "spec.ini: no object type in " + objects[i], null, null, null);
                        continue;
                    }
                    // The name is everything after the first colon, so any further colons stay in
                    // the name.
                    refs.add(new ObjectRef(objects[i].substring(colon + 1), type));
                }
                // The result is empty when the key is absent or every entry was skipped.
                return (IObjectRef[]) refs.toArray(new IObjectRef[refs.size()]);
            }
        };
    }

    /**
     * @return spec.ini, or null when it cannot be read or has no [SPEC LOCATIONS] section
     */
    static IniFile loadSpecLocations() {
        // An unreadable file and a file without the section both give null, which
        // PackageLookupMethod.useDiscovery reads as not using discovery.
        try {
            IniFile ini = IniFileLoader.load(PackageInfoManager.SPEC_INI_FILE_NAME);
            return ini.sectionExists(PackageInfoManager.SPEC_LOCATIONS_SECTION) ? ini : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Turns the null from loadSpecLocations into an exception for the methods that cannot work
     * without spec.ini.
     */
    private static IniFile specLocations() throws PackageLookupServiceException {
        IniFile ini = loadSpecLocations();
        if (ini == null) {
            throw new PackageLookupServiceException("No [" + PackageInfoManager.SPEC_LOCATIONS_SECTION + "] in "
                    + PackageInfoManager.SPEC_INI_FILE_NAME);
        }
        return ini;
    }

    private static String[] list(IniFile ini, String key) {
        // Splits on commas and trims each item; StringTokenizer skips empty tokens, so A,,B gives
        // two items, and a missing key gives an empty array.
        StringTokenizer st = new StringTokenizer(ini.getValue(PackageInfoManager.SPEC_LOCATIONS_SECTION, key, ""), ",");
        String[] items = new String[st.countTokens()];
        for (int i = 0; i < items.length; i++) {
            items[i] = st.nextToken().trim();
        }
        return items;
    }

    /**
     * Reference built by the manifest; its type is non-null because entries with a null type are
     * skipped before construction.
     */
    private static class ObjectRef implements IObjectRef {

        private final String name;
        private final PackageObjectType type;

        ObjectRef(String name, PackageObjectType type) {
            this.name = name;
            this.type = type;
        }

        public String getObjectName() {
            return this.name;
        }

        public PackageObjectType getObjectType() {
            return this.type;
        }

        public String toString() {
            return this.type + " " + this.name;
        }
    }
}
