package com.brivoza.database.services.spec;

import com.brivoza.base.install.PackageInfo;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.spec.manifest.SOManifestFactory;
import com.brivoza.base.spec.manifest.SerializedAuditTrack;
import com.brivoza.base.spec.manifest.SerializedObjectManifest;
import com.brivoza.base.spec.manifest.SerializedUpdatePackage;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.jdb.JDBSystem;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.packagelookup.EnterpriseServer;
import com.brivoza.database.services.packagelookup.PackageLookupMethod;
import com.brivoza.database.services.packagelookup.PackageLookupService;
import com.brivoza.database.services.packagelookup.PackageLookupServiceException;
import com.brivoza.database.services.packagelookup.ServerDeploymentStatus;
import com.brivoza.database.services.pathcode.PathcodeLookupService;
import com.brivoza.database.services.serviceobj.F989998;
import com.brivoza.database.services.serviceobj.F989999;
import com.brivoza.system.security.Session;
import com.peoplesoft.pt.e1.base.metadata.manifest.IObjectRef;
import com.peoplesoft.pt.e1.base.metadata.manifest.ISpecManifest;
import com.peoplesoft.pt.e1.base.metadata.manifest.PackageObjectType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Controler for the spec map.
 * <p />
 * The aim of this class is to peform a very fast sync between the deployed server and the serialized objects.
 */
public class SpecMapControler {

  /**
   * Name given to the spec map used during discovery.
   */
  public static final String DISCOVERY = "DISCOVERY";

  // The logger for this class.
  private static E1Logger sE1Logger = JdeLog.getE1Logger(SpecMapControler.class.getName());

  /**
   * How long before we consider it's time to check the data dictionary when in SYNCHRONIZED.
   */
  private final static long SYNC_EXPIRATION_TIME = 60000L;
  /**
   * How log before we re-check the data dictionary when in PRE_DEPLOYMENT or DEPLOYMENT.
   */
  private final static long DEPLOY_EXPIRATION_TIME = 5000L;
  /**
   * How long before we consider to send another log message when waiting for the deployment to happen.
   */
  private final static long LOG_FREQUENCY = 20000L;

  /**
   * Singleton.
   */
  private static SpecMapControler sSingleton = new SpecMapControler();

  /**
   * Get the singleton.
   * Currently, synchronization within the singleton is performed at the instance level, not the static level.
   */
  public static SpecMapControler getSingleton() {
    return sSingleton;
  }

  /**
   * Singleton state.
   */
  private SpecMapControlerState mState;

  /**
   * The bootstrap cache used for reseting.
   */
  private JDBServiceCache mCache;

  /**
   * Private constructor. Use getSingleton().
   */
  private SpecMapControler() {
    // The singleton is built during class initialisation. A failure to get the cache is logged and
    // turns into the ERROR state rather than an exception, so allowSpecAccess blocks every request
    // from then on.
    mState = new SpecMapControlerState();

    try {
      mCache = JDBBootstrapCaches.getBootstrapSpecCache();
    } catch (JDBException e) {
      // Very bad, no recovery possible.
      sE1Logger
              .severe(LogUtils.SYS_JDBJ, "Failed to find the spec cache. This is a fatal error, this server is not functional.", null, null, e);
      mState.setStatus(SpecMapControlerStatus.ERROR);
    }
  }

  /**
   * Throw a transient exception when the specs are not reliable at this moment.
   */
  public synchronized void allowSpecAccess(Session session)
          throws SpecMapTransientException {
    // Unsynchronized state, no need to evaluate, let it through.
    SpecMapControlerStatus status = mState.getStatus();
    // UNSYNCHRONIZED is final for this singleton. Once discovery has been ruled out, no evaluation
    // or locking of specs ever happens again.
    if (status == SpecMapControlerStatus.UNSYNCHRONIZED)
      return;

    // First make sure we are in the right state.
    evaluateState(session, null);

    // We should have a valid state: SYNCHRONIZED, SYNCHRONIZING or PRE_DEPLOYMENT.
    short stateCode = mState.getStatus().toShort();
    // The numeric codes come from SpecMapControlerStatus.toShort(): 1 is UNSYNCHRONIZED (just
    // decided), 3 is SYNCHRONIZED, 5 is SYNCHRONIZING and 6 is PRE_DEPLOYMENT. Every other state
    // blocks the caller with a transient exception, and the caller may retry later.
    switch (stateCode) {
      case 1:
      case 3:
      case 5:
      case 6:
        break;
      default:
        // The message reports the status read before evaluateState ran, so it can name a different
        // state from the one that caused the block.
        String message = "SpecMapControler in state " + status + ", blocking spec acess.";
        throw new SpecMapTransientException(message);
    }
  }

  public SpecMapInfo getState() {
    return mState;
  }

  /**
   * Evaluate the state.
   */
  private void evaluateState(Session session, JDBDatabaseAccess control)
          throws SpecMapTransientException {

    boolean done = false;
    // The loop repeats until a handler reports a stable state. UNDEFINED, DISCOVERING and
    // DEPLOYMENT always move to another state, so one call can pass through several transitions.
    // For example, DISCOVERING can become DEPLOYMENT, which sleeps and returns to DISCOVERING.
    do { // Run the state transitions until a state of patience is reached.
      final SpecMapControlerStatus status = mState.getStatus();
      if (sE1Logger.isDebug())
        sE1Logger.debug(LogUtils.SYS_JDBJ, "SpecMapControlerStatus is "
                + status.toString(), null, null, null);

      // These case numbers must stay in step with SpecMapControlerStatus.toShort(). An unknown
      // value ends the loop with an UnsupportedOperationException rather than looping forever.
      switch (status.toShort()) {
        case 0: // UNDEFINED
          fromUndefined(session, control);
          break;
        case 1: // UNSYNCHRONIZED
          done = true;
          break;
        case 2: // DISCOVERING
          fromDiscovering(session, control);
          break;
        case 3: // SYNCHRONIZED
          // This returns false once the sync window has expired and the state is back to
          // DISCOVERING, so the loop runs discovery again within the same call.
          done = fromSynchronized(session, control);
          break;
        case 4: // DEPLOYMENT
          // This can block the calling thread for up to DEPLOY_EXPIRATION_TIME (5000 ms) while the
          // instance lock is held. Every other caller of allowSpecAccess waits for that time too.
          fromDeployment();
          break;
        case 5: // SYNCHRONIZING
          done = true;
          break;
        case 6: // PRE_DEPLOYMENT
          done = fromPreDeployment(session, control);
          break;
        default:
          // We should never get here.
          throw new UnsupportedOperationException(status.toString());
      }
    } while (!done);

  }

  /**
   * Make a syncronization decision when UNDEFINED.
   */
  private void fromUndefined(Session session, JDBDatabaseAccess control)
          throws SpecMapTransientException {
    boolean discover;
    try {
      // This runs on the control connection. A database failure leaves the state at UNDEFINED, so
      // the next call tries the decision again.
      discover = PackageLookupMethod.useDiscovery(session, control);
    } catch (JDBException e) {
      throw new SpecMapTransientException(
            "Failed to determine the discovery method", e);
    }

    if (discover) {
      mState.setStatus(SpecMapControlerStatus.DISCOVERING);
    } else {
      mState.setStatus(SpecMapControlerStatus.UNSYNCHRONIZED);
    }
  }

  /**
   * Make a synchronization decision when DISCOVERING.
   */
  private void fromDiscovering(Session session, JDBDatabaseAccess control)
          throws SpecMapTransientException {

    JDBDatabaseAccess specConnection = null;
    try {
      // The spec connection is opened just for this one discovery pass. The finally block closes
      // it even when discovery throws. A failure to close is only logged, so it never hides the
      // original exception.
      specConnection = JDBSystem.getSpecConnection(session, null);
      fromDiscovering(session, control, specConnection);
    } catch (JDBException e) {
      throw new SpecMapTransientException(
            "Failed to create internal services", e);
    } finally {
      if (specConnection != null) {
        try {
          specConnection.close();
        } catch (JDBException e) {
          sE1Logger.severe(LogUtils.SYS_JDBJ, "Failed to close the spec connection, ignoring.", null, null, e);
        }
      }
    }
  }

  /**
   * Make a synchronization decision when DISCOVERING.
   */
  private void fromDiscovering(Session session,
          JDBDatabaseAccess control,
          JDBDatabaseAccess specConnection)
          throws SpecMapTransientException {
    PackageLookupService packageLookupService = null; // The access to the package lookup service, using control.
    SerializedObjectManifestAccess soAccess = null; // The access the serialized object manifest, using specConnection.

    String pathcode = null; // The current pathcode used for specifications.
    EnterpriseServer enterpriseServer = null; // The enterprise server to run against.
    ServerDeploymentStatus serverStatus = null; // The status of the deployment on the enterprise server.
    PackageInfo packageInfo = null; // The deployed package.
    ISpecManifest specManifest = null; // The specification manifest for this package.
    SerializedObjectManifest liveSoManifest = null; // The stored serialized object manifest on the spec connection.


    // Creates the internal services.
    // The serialized object manifest is accessed through specConnection.
    try {
      packageLookupService = new PackageLookupService(session, control);
      soAccess = new SerializedObjectManifestAccess(specConnection);
    } catch (JDBException e) {
      throw new SpecMapTransientException(
            "Failed to create internal services", e);
    } catch (PackageLookupServiceException e) {
      throw new SpecMapTransientException(
            "Failed to create internal services", e);
    }

    // Find out what pathcode is being used.
    // Note that we DO use the database connection from control.
    try {
      pathcode = PathcodeLookupService.getPathcode(session, control);
    } catch (JDBException e) {
      throw new SpecMapTransientException("Failed to get pathcode.", e);
    }

    // Find out what enterprise server we are dealing with.
    try {
      enterpriseServer = packageLookupService.getEnterPriseSvrHostPort();
    } catch (PackageLookupServiceException e) {
      String message = "Failed to locate the enterprise server with OCM";
      sE1Logger.severe(LogUtils.SYS_JDBJ, message, null, null, e);
      throw new SpecMapTransientException(message, e);
    }
    if (sE1Logger.isApp()) {
      StringBuffer message = new StringBuffer(80);
      message.append("Discovered the enterprise server at host <");
      message.append(enterpriseServer.getHostname());
      message.append(">, port <");
      message.append(enterpriseServer.getPort());
      message.append(">.");
      sE1Logger.app(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
    }

    // Find out the status of the deployment on the enterprise server.
    try {
      serverStatus = packageLookupService
              .getServerDeploymentStatus(enterpriseServer);
    } catch (PackageLookupServiceException e) {
      StringBuffer message = new StringBuffer(120);
      message.append("For server <");
      message.append(enterpriseServer.getHostname());
      message.append(">, port <");
      message.append(enterpriseServer.getPort());
      message
              .append(", failed to find the deployment status. Aborting the discovery process.");

      sE1Logger.severe(LogUtils.SYS_JDBJ, message.toString(), null, null, e);
      throw new SpecMapTransientException(message.toString(), e);
    }

    if (sE1Logger.isApp()) {
      StringBuffer message = new StringBuffer("Deployment status on the enterprise server is <");
      message.append(serverStatus);
      message.append(">.");
      sE1Logger.app(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
    }


    // These numbers are codes from ServerDeploymentStatus.toShort(). Code 0 falls through into 2
    // on purpose, so an undetermined status is treated as a functional deployment after a warning
    // is logged.
    switch (serverStatus.toShort()) {
      case 0:
      {
        StringBuffer message = new StringBuffer(100);
        message.append("Deployment status on the enterprise server is <");
        message.append(serverStatus);
        message.append(">. Assuming the package is functional.");
        sE1Logger.warn(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
        /* NOBREAK */
      }
      case 2:
        // The deployment is functional or assumed to be, now we need to compare it to the serialized objects.
        break;
      // Returning here skips package and manifest lookup. Nothing is read while the server is
      // being redeployed.
      case 1:
        // Go to DEPLOYMENT mode so that requests are suspended until release.
        mState.setStatus(SpecMapControlerStatus.DEPLOYMENT);
        return;
      // A pending deployment still runs a sync the first time, when no manifest is in memory, so
      // there is something to serve. After that it keeps the current manifest until the deployment
      // finishes.
      case 3:
        mState.setStatus(SpecMapControlerStatus.PRE_DEPLOYMENT);
        // This check matters because fromPreDeployment calls checkPathcode on
        // mState.getSOManifest(). The state must never be PRE_DEPLOYMENT with no manifest in
        // memory once discovery has succeeded.
        if (null != mState.getSOManifest()) {
          // No point in trying to reset the serialized objects, a manifest is already known.
          return;
        }
        break;
      default:
        throw new IllegalArgumentException(serverStatus.toString());
    }


    // Find the deployed package.
    try {
      packageInfo = packageLookupService.getPackageInfo(enterpriseServer,
              pathcode);
    } catch (PackageLookupServiceException e) {
      StringBuffer message = new StringBuffer(150);
      message.append("For server <");
      message.append(enterpriseServer.getHostname());
      message.append(">, port <");
      message.append(enterpriseServer.getPort());
      message.append(">, pathcode <");
      message.append(pathcode);
      message
              .append(">, failed to find the deployed package. Aborting the discovery process.");
      sE1Logger.severe(LogUtils.SYS_JDBJ, message.toString(), null, null, e);
      throw new SpecMapTransientException(message.toString(), e);
    }

    if (sE1Logger.isApp()) {
      StringBuffer message = new StringBuffer(100);
      message.append("The XML package to use is <");
      message.append(packageInfo.getPackageName());
      message.append("> in data source <");
      message.append(packageInfo.getDataSourceName());
      message.append(">.");
      sE1Logger.app(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
    }

    // Find the manifest for the deployed package.
    try {
      specManifest = packageLookupService.getSpecManifest(packageInfo);
    } catch (PackageLookupServiceException e) {
      StringBuffer message = new StringBuffer(200);
      message.append("For package <");
      message.append(packageInfo.getPackageName());
      message.append("> in data source <");
      message.append(packageInfo.getDataSourceName());
      message.append(">, failed to find the package manifest.");
      message
              .append(" Aborting the discovery process, this package is not functional.");
      sE1Logger.severe(LogUtils.SYS_JDBJ, message.toString(), null, null, e);
      throw new SpecMapTransientException(message.toString(), e);
    }

    // A package with no manifest stops discovery. Without a manifest there is nothing to build or
    // compare the serialized object manifest against.
    if (specManifest == null) {
      StringBuffer message = new StringBuffer(200);
      message.append("The XML package <");
      message.append(packageInfo.getPackageName());
      message.append("> in data source <");
      message.append(packageInfo.getDataSourceName());
      message
              .append("> does not contain a package manifest. Aborting the discovery process.");
      sE1Logger.severe(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
      throw new SpecMapTransientException(message.toString());

    }
    if (sE1Logger.isApp()) {
      StringBuffer message = new StringBuffer("Found a manifest in package <");
      message.append(packageInfo.getPackageName());
      message.append(">.");
      sE1Logger.app(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
    }

    // Read the stored serialized object manifest.
    try {
      // A null result means nothing has been stored yet. adjustSerializedObjects treats that as a
      // full rebuild from an empty state.
      liveSoManifest = soAccess.read();
    } catch (JDBException e) {
      // The stored manifest could not be read.
      throw new SpecMapTransientException(
            "Failed to read a manifest in F98999.".toString(), e);
    }

    if (sE1Logger.isApp()) {
      StringBuffer message = new StringBuffer(40);
      if (liveSoManifest != null) {
        message.append("Found a serialized object manifest.");
      } else {
        message.append("No serialized object manifest found.");
      }
      sE1Logger.app(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
    }

    adjustSerializedObjects(session, specConnection, soAccess, pathcode,
            enterpriseServer, packageInfo, specManifest, liveSoManifest);

  }

  /**
   * Update the serialized objects when SYNCHRONIZED.
   * The serialized objects should match the pathcode that the specs are relying on, so only the time will checked statically.
   *
   * @return TRUE if the state is still valid, FALSE if the state is set back to DISCOVERING.
   */
  private boolean fromSynchronized(Session session, JDBDatabaseAccess control)
          throws SpecMapTransientException {
    boolean done = false;
    // With SYNC_EXPIRATION_TIME at 60000 ms, a state stamped at 10:00:00 stays trusted until
    // 10:01:00. The first call after that triggers a full discovery.
    long expiry = mState.getStateTimestamp().getTime() + SYNC_EXPIRATION_TIME;
    Date expiryDate = new Date(expiry);
    Date now = new Date(System.currentTimeMillis());
    if (expiryDate.before(now)) {
      if (sE1Logger.isDebug()) {
        StringBuffer message = new StringBuffer(286);
        message.append("Sync status expired at ");
        message.append(expiryDate);
        message.append(", it's now ");
        message.append(now);
        message.append(", discovering.");
        sE1Logger.debug(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
      }
      mState.setStatus(SpecMapControlerStatus.DISCOVERING);

    } else {
      // We should double-check the pathcode. This is safe because the EnterpriseServer is not involved.
      String pathcode = null;
      try {
        pathcode = PathcodeLookupService.getPathcode(session, control);
      } catch (JDBException e) {
        throw new SpecMapTransientException("Failed to get pathcode.", e);
      }

      // Between expirations, only the pathcode is re-checked against the manifest in memory. A
      // pathcode change blocks access right away instead of waiting for the 60 s expiry.
      checkPathcode(pathcode, mState.getSOManifest());
      done = true;
    }
    return done;
  }

  /**
   * Update the serialized objects when PRE_DEPLOYMENT.
   * The serialized objects should match the pathcode that the specs are relying on, so only the time will checked statically.
   *
   * @return TRUE if the state is still valid, FALSE if the state is set back to DISCOVERING.
   */
  private boolean fromPreDeployment(Session session, JDBDatabaseAccess control)
          throws SpecMapTransientException {
    boolean done = false;
    // PRE_DEPLOYMENT uses the shorter 5000 ms window, so a pending deployment is polled about
    // every 5 s, compared with every 60 s when synchronized.
    long expiry = mState.getStateTimestamp().getTime() + DEPLOY_EXPIRATION_TIME;
    Date expiryDate = new Date(expiry);
    Date now = new Date(System.currentTimeMillis());
    if (expiryDate.before(now) || mState.getSOManifest() == null) {
      // It's now time to check again.
      long timeBeforeLog = mState.getLastLogTimestamp().getTime()
              + LOG_FREQUENCY;
      if (new Date(timeBeforeLog).before(now)) {
        StringBuffer message = new StringBuffer(286);
        message.append("Discovery: A package deployment is about to start. It's now ");
        message.append(now);
        message.append(", will check again at ");
        message.append(expiryDate);
        message.append(".");
        sE1Logger.severe(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
        mState.setLastLogTimestamp(now);
      }
      mState.setStatus(SpecMapControlerStatus.DISCOVERING);

    } else {
      // We should double-check the pathcode. This is safe because the EnterpriseServer is not involved.
      String pathcode = null;
      try {
        pathcode = PathcodeLookupService.getPathcode(session, control);
      } catch (JDBException e) {
        throw new SpecMapTransientException("Failed to get pathcode.", e);
      }

      checkPathcode(pathcode, mState.getSOManifest());
      done = true;
    }
    return done;
  }

  /**
   * Wait until the deployment is finished.
   * The current state must be DEPLOYMENT.
   * Automatically brings the state back to DISCOVERING.
   */
  private void fromDeployment() {
    long expiryTime = mState.getStateTimestamp().getTime()
            + DEPLOY_EXPIRATION_TIME;
    Date expiration = new Date(expiryTime);
    Date now = new Date(System.currentTimeMillis());
    // The thread sleeps only for what is left of the 5 s window since the state was entered. Once
    // the window has passed, it goes straight to DISCOVERING without sleeping. An interrupt cuts
    // the wait short, and the state still moves to DISCOVERING.
    if (now.before(expiration)) {
      // Not expired yet, wait until it's time to check again.
      long timeBeforeLog = mState.getLastLogTimestamp().getTime()
              + LOG_FREQUENCY;
      if (new Date(timeBeforeLog).before(now)) {
        StringBuffer message = new StringBuffer(286);
        message.append("Discovery: A package deployment is in progress. It's now ");
        message.append(now);
        message.append(", waiting until ");
        message.append(expiration);
        message.append(".");
        sE1Logger.severe(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
        mState.setLastLogTimestamp(now);
      }
      try {
        Thread.sleep(expiryTime - now.getTime());
      } catch (InterruptedException e) {
        // ignore.
      }
    }

    mState.setStatus(SpecMapControlerStatus.DISCOVERING);
  }

  /**
   * Compare two pathcodes
   */
  private void checkPathcode(String pathcode,
          SerializedObjectManifest soManifest)
          throws SpecMapTransientException {
    // This requires a non-null soManifest. A mismatch blocks spec access instead of serving
    // serialized objects built for another pathcode.
    if (!soManifest.getPathCode().equals(pathcode)) {
      StringBuffer message = new StringBuffer(300);
      message.append("Requesting a spec in pathcode <");
      message.append(pathcode);
      message.append("> and using serialized objects build for pathcode <");
      message.append(soManifest.getPathCode());
      message.append(">, last updated <");
      message.append(soManifest.getUpdated().toString());
      message.append(">.");
      sE1Logger.severe(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
      throw new SpecMapTransientException(message.toString());
    }
  }

  /**
   * This method brings the stored serialized objects, the stored manifest and the memory cache in
   * line with the deployed package. There are three outcomes: rebuild from empty, apply a list of
   * updates, or only refresh memory when the stored manifest already matches.
   */
  private void adjustSerializedObjects(Session session,
          JDBDatabaseAccess control,
          SerializedObjectManifestAccess soAccess,
          String pathcode,
          EnterpriseServer enterpriseServer,
          PackageInfo packageInfo,
          ISpecManifest specManifest,
          SerializedObjectManifest liveSoManifest)
          throws SpecMapTransientException {

    SOManifestFactory factory = SOManifestFactory.getInstance();
    SerializedAuditTrack auditTrack = makeAuditTrack(session, enterpriseServer);
    if (liveSoManifest == null) {
      adjustFromEmpty(session, control, enterpriseServer, packageInfo,
              soAccess, pathcode, specManifest, auditTrack);
      return;

    } else {
      // The pathcode is checked before synchSOManifest, so a manifest for another pathcode is
      // never merged with this package.
      checkPathcode(pathcode, liveSoManifest);
      List listOfUpdates = new ArrayList();
      // Synchronize
      SerializedObjectManifest newSoManifest = factory.synchSOManifest(
              liveSoManifest, specManifest, auditTrack, listOfUpdates);

      // Logically, if not anything in the list, liveSoManifest and newSoManifest should be the same.
      if (listOfUpdates.size() > 0) {
        // listOfUpdates holds IObjectRef entries. It may contain SOManifestFactory.ALL_OBJECTS,
        // which clears both tables.
        adjustFromExisting(session, control, enterpriseServer, packageInfo,
                soAccess, liveSoManifest, newSoManifest, listOfUpdates);
        return;
      }
    }

    // The serialized objects match the deployed package, but some contents may have obsoleted the memory.
    SerializedObjectManifest memManifest = mState.getSOManifest();
    if (memManifest != null) {
      // The stored manifest differs from memory when it was changed outside this process, for
      // example by another server sharing the spec connection. The memory cache is then treated as
      // out of date.
      if (!liveSoManifest.equals(memManifest)) {
        sE1Logger.warn(LogUtils.SYS_JDBJ, "Discovery: A change in the serialized objects has been detected, adjusting.", null, null, null);
        logEnterpriseServer(enterpriseServer);
        logPackage(packageInfo);
        logSerializedObjectManifest(memManifest,
                "---------- Previous serialized objects ----------");
        logSerializedObjectManifest(liveSoManifest,
                "---------- Current  serialized objects ----------");
        mState.setSOManifest(liveSoManifest);
        // Clear the memory and tell people that the cache has refreshed.
        clearAllMemory();
        logSynchonized();
      }
    } else {
      sE1Logger.mandatory(LogUtils.SYS_JDBJ, "Discovery: Serialized objects have been found up to date.", null, null, null);
      logEnterpriseServer(enterpriseServer);
      logPackage(packageInfo);
      logSerializedObjectManifest(liveSoManifest,
              "---------- Current  serialized objects ----------");
      mState.setSOManifest(liveSoManifest);
      logSynchonized();
    }

    // Stay in PRE_DEPLOYMENT if a deployment is pending.
    if (mState.getStatus().toShort() != SpecMapControlerStatus.PRE_DEPLOYMENT.toShort()) {
      mState.setStatus(SpecMapControlerStatus.SYNCHRONIZED);
    }
  }

  private void adjustFromEmpty(Session session,
          JDBDatabaseAccess control,
          EnterpriseServer enterpriseServer,
          PackageInfo packageInfo,
          SerializedObjectManifestAccess soAccess,
          String pathcode,
          ISpecManifest specManifest,
          SerializedAuditTrack auditTrack) throws SpecMapTransientException {

    try {
      SerializedObjectManifest newSoManifest = SOManifestFactory.getInstance()
              .createSOManifest(pathcode, specManifest, auditTrack);
      sE1Logger.warn(LogUtils.SYS_JDBJ, "Discovery: No previous state found, recovering.", null, null, null);
      sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing all the serialized objects.", null, null, null);
      // The stored objects are cleared before the new manifest is written. If clearing fails, no
      // manifest is written and the next discovery tries the recovery again.
      clearAllSerializedObjects(control);
      clearAllMemory();
      logEnterpriseServer(enterpriseServer);
      logPackage(packageInfo);
      logSerializedObjectManifest(newSoManifest,
              "---------- Current  deployment ----------");

      // The manifest is written last, after clearing, so a stored manifest never claims objects
      // that were not cleared.
      soAccess.write(newSoManifest);
      mState.setSOManifest(newSoManifest);
      if (mState.getStatus().toShort() != SpecMapControlerStatus.PRE_DEPLOYMENT.toShort()) {
        mState.setStatus(SpecMapControlerStatus.SYNCHRONIZED);
      }
      logSynchonized();
    } catch (JDBException e) {
      throw new SpecMapTransientException(
              "Create new SerializedObjectManifest", e);
    }
  }

  private void adjustFromExisting(Session session,
          JDBDatabaseAccess control,
          EnterpriseServer enterpriseServer,
          PackageInfo packageInfo,
          SerializedObjectManifestAccess soAccess,
          SerializedObjectManifest oldSoManifest,
          SerializedObjectManifest newSoManifest,
          List listOfUpdates)
          throws SpecMapTransientException {

    try {
      // The map is built on the spec connection and the bootstrap cache under the DISCOVERY name.
      // It is used only to delete the serialized objects of single objects.
      SerializedSpecMap specMap = new SerializedSpecMap(session, control,
              mCache, null, DISCOVERY, false);
      sE1Logger.warn(LogUtils.SYS_JDBJ, "Discovery: A change of package deployment has been detected, adjusting.", null, null, null);
      logEnterpriseServer(enterpriseServer);
      logPackage(packageInfo);
      logSerializedObjectManifest(oldSoManifest,
              "---------- Previous deployment ----------");
      logSerializedObjectManifest(newSoManifest,
              "---------- Current  deployment ----------");

      Iterator iterator = listOfUpdates.iterator();
      while (iterator.hasNext()) {
        IObjectRef objectRef = (IObjectRef) iterator.next();
        // ALL_OBJECTS stands for every object. It clears both tables and does not delete a single
        // spec.
        if (objectRef.equals(SOManifestFactory.ALL_OBJECTS)) {
          clearAllSerializedObjects(control);
        } else {
          clearOneSerializedObject(specMap, objectRef);
        }
      }

      clearAllMemory();
      soAccess.write(newSoManifest);
      mState.setSOManifest(newSoManifest);
      if (mState.getStatus().toShort() != SpecMapControlerStatus.PRE_DEPLOYMENT.toShort()) {
        mState.setStatus(SpecMapControlerStatus.SYNCHRONIZED);
      }
      logSynchonized();

    } catch (JDBException e) {
      throw new SpecMapTransientException(
              "Update a SerializedObjectManifest", e);
    }
  }

  /**
   * The audit track records the time, this machine's host name, the enterprise server port and the
   * session user. If the local host name cannot be resolved, it is recorded as "UNKNOWN".
   */
  private SerializedAuditTrack makeAuditTrack(Session session,
          EnterpriseServer enterpriseServer) {
    Date now = new Date(System.currentTimeMillis());
    String user = session.getUser();
    int port = enterpriseServer.getPort();
    String host = "UNKNOWN";

    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
        // failed to find the local host name, keep "UNKNOWN".
	  sE1Logger.severe(LogUtils.SYS_JDBJ, "Could not determine local host name.", null, null, e);
    }

    return new SerializedAuditTrack(now, host, port, user);
  }

  /**
   * Clear the serialized objects in F989999 and their dependencies in F989998.
   * @param control The database connection to use, should be the spec connection.
   */
  private void clearAllSerializedObjects(JDBDatabaseAccess control)
          throws SpecMapTransientException {
    try {
      sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing serialized objects in F989999.", null, null, null);
      // A null filter on delete removes every row of the table. F989999 is cleared before F989998,
      // and a failure on the first table leaves the second untouched.
      control.delete(F989999.getInstance(), null);
    } catch (JDBException e) {
      throw new SpecMapTransientException("Failed to clear F989999", e);
    }
    try {
      sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing serialized objects dependencies in F989998.", null, null, null);
      control.delete(F989998.getInstance(), null);
    } catch (JDBException e) {
      throw new SpecMapTransientException("Failed to clear F989998", e);
    }
  }

  /**
   * Clear the serialized objects for one object.
   * @param specMap The specmap used to clear the serialzied objects in the spec objects.
   */
  private void clearOneSerializedObject(SerializedSpecMap specMap,
          IObjectRef objectRef) throws SpecMapTransientException {

    String objectName = objectRef.getObjectName();
    PackageObjectType objectType = objectRef.getObjectType();
    sE1Logger.warn(LogUtils.SYS_JDBJ, new StringBuffer().append("Clearing serialized objects for ").append(objectRef.toString()).toString(), null, null, null);
    try {
      // These case numbers are PackageObjectType.toShort() codes. Code 5 maps to two spec types,
      // so both of its serialized forms are removed. An unknown code throws
      // IllegalArgumentException, which aborts the whole adjustment.
      switch (objectType.toShort()) {
        case 1:
          specMap.deleteSpec(new SpecReference(objectName,
                  SpecType.APPLICATION));
          break;
        case 2:
          specMap.deleteSpec(new SpecReference(objectName, SpecType.BSFN));
          break;
        case 3:
          specMap.deleteSpec(new SpecReference(objectName, SpecType.VIEW));
          break;
        case 4:
          specMap.deleteSpec(new SpecReference(objectName, SpecType.TABLE));
          break;
        case 5:
          specMap.deleteSpec(new SpecReference(objectName,
                  SpecType.BSFNUBE_DSTR));
          specMap.deleteSpec(new SpecReference(objectName, SpecType.PO_DSTR));
          break;
        case 6:
          specMap.deleteSpec(new SpecReference(objectName, SpecType.REPORT));
          break;
        case 7:
          specMap.deleteSpec(new SpecReference(objectName, SpecType.NER));
          break;
        case 8:
          specMap.deleteSpec(new SpecReference(objectName, SpecType.TER));
          break;
        default:
          throw new IllegalArgumentException(objectType.toString());
      }
    } catch (JDBException e) {
      throw new SpecMapTransientException(new StringBuffer().append("Failed to delete serialized objects for ").append(objectRef.toString()).toString(), e);
    }
  }

  /**
   * Clear all the internal memory cache for serialized objects.
   */
  private void clearAllMemory() {
    sE1Logger.warn(LogUtils.SYS_JDBJ, "Clearing all the internal memory cache for serialized objects.", null, null, null);
    // This refreshes the bootstrap spec cache. mCache is null when the constructor failed, but the
    // state is then ERROR.
    mCache.refresh();
  }

  private void logSerializedObjectManifest(SerializedObjectManifest soManifest, String heading) {
    sE1Logger.mandatory(LogUtils.SYS_JDBJ, heading, null, null, null);
    sE1Logger.mandatory(LogUtils.SYS_JDBJ, new StringBuffer().append("Manifest: ").append(soManifest.toString()).toString(), null, null, null);
    sE1Logger.mandatory(LogUtils.SYS_JDBJ, new StringBuffer().append("Package: ").append(soManifest.getPackage().toString()).toString(), null, null, null);
    SerializedUpdatePackage[] updates = soManifest.getPackage().getUpdates();
    for (int i = 0; i < updates.length; i++) {
      sE1Logger.mandatory(LogUtils.SYS_JDBJ, new StringBuffer().append("Update: ").append(updates[i].toString()).toString(), null, null, null);
    }

  }

  /**
   * Log the enterprise information.
   */
  private void logEnterpriseServer(EnterpriseServer server) {
    StringBuffer message = new StringBuffer(286);
    message
            .append("Discovered enterprise server on host ");
    message.append(server.getHostname());
    message.append(", port ");
    message.append(server.getPort());
    message.append(".");
    sE1Logger.mandatory(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
  }

  /**
   * Log the package information.
   */
  private void logPackage(PackageInfo info) {
    StringBuffer message = new StringBuffer(286);
    message.append("Discovered package ");
    message.append(info.getPackageName());
    message.append(" in ");
    message.append(info.getDataSourceName());
    message.append(".");
    sE1Logger.mandatory(LogUtils.SYS_JDBJ, message.toString(), null, null, null);
  }

  /**
   * Log the status of synchronization.
   */
  private void logSynchonized() {
    sE1Logger.mandatory(LogUtils.SYS_JDBJ, "Discovery: The system is now in sync with the deployed package.", null, null, null);
  }

}
