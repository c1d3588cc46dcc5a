package com.brivoza.database.services.spec;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.BusViewInfo;
import com.brivoza.base.spec.CrossReference;
import com.brivoza.base.spec.DBRef;
import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.GeneratedSpecCollection;
import com.brivoza.base.spec.ISerializedSpecReader;
import com.brivoza.base.spec.PObject;
import com.brivoza.base.spec.SpecDependency;
import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecGenerator;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.base.util.ObjectDispenser;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.services.base.JDBBaseLookupService;
import com.brivoza.database.services.base.JDBLookupSequence;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.serviceobj.F989998;
import com.brivoza.system.security.Session;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Reads and writes serialized spec data (contained in byte arrays) to and from 
 * the specTable database table. 
 */
public class SerializedSpecMap implements SpecMap, ISerializedSpecReader {

	private static E1Logger sE1Logger = JdeLog.getE1Logger(
			SerializedSpecMap.class);

	/**
	 * The name of the factory class.
	 */
	private static final String FACTORY_CLASS_NAME =
		"com.brivoza.runtime.generator.webjiti.WebJITIFactoryImpl";
	
	/**
	 * Name of the method we will call on the factory class to get the factory 
	 * object.
	 */
	private static final String FACTORY_METHOD_NAME =
		"getWebJITIFactoryImpl";
	
	/**
	 * An object dispenser for the SerializedSpecKey objects.
	 */
	static ObjectDispenser specKeyDispenser = new ObjectDispenser(
    		new SerializedSpecKey(), 5);
	
	/**
	 * An object dispenser for the lookup sequence objects.
	 */
	private static ObjectDispenser lookupSequenceDispenser = new ObjectDispenser(
	        new JDBLookupSequence(), 5);

	/**
	 * Whether personal specs are read and written.
	 */
	private boolean mPersonalSpecs = false;
	   
	private String language;

	private String user;
	
	private JDBDatabaseAccess databaseAccess;
	
	private Session session;
	
	private JDBServiceCache serviceCache;
	
	private SerializedSpecTable serializedSpecTable;
	
	private SerializedSpecView serializedSpecView;
	
	private SpecUserAndLanguageTable specUserAndLanguageTable;
	
	private CrossRefTable crossRefTable;
	
	private boolean specGenerateOnDemand;
		
	/**
	 * Use the JITI component of the Spec Generator.
	 */
	private SpecGenerator mWebJiti;
	
	/**
	 * The factory in the generator.
	 */
	private static IWebJITIFactory sWebJitiFactory;
    
	/**
	 * Performs synchronized initialization of the Generator 
	 * WebJITIFactoryImpl.
	 * @return the instantatiated static IWebJITIFactory. Will return null if
	 * the generator jar is not in the class path; the failure is logged.
	 */
	private synchronized static IWebJITIFactory getWebJitiFactory() {
		// Lazily created once per class and shared by every map; stays null while the factory
		// class cannot be loaded, so each later call tries the load again and logs again.
		if( sWebJitiFactory != null ) {
			return sWebJitiFactory;
		}
		E1Logger logger = sE1Logger;
		try {
			// Loaded by name through reflection so this class has no compile-time dependency on
			// the generator; without the generator jar only on-demand generation fails.
			Class factoryClass = Class.forName( FACTORY_CLASS_NAME );
			Method method = factoryClass.getMethod(FACTORY_METHOD_NAME,
					new Class[] {});
			sWebJitiFactory = (IWebJITIFactory) method.invoke(null,
					new Object[]{});
		}
		catch ( ClassNotFoundException e) {
			logger.severe( LogUtils.SYS_JDBJ,
				"Could not load " + FACTORY_CLASS_NAME,
				"Please ensure that Generator Jar is available in the class path.",
				null, e );
		}
		catch(Exception e) {
			logger.severe( LogUtils.SYS_JDBJ,
					"Could not invoke " + FACTORY_CLASS_NAME + "." +
						FACTORY_METHOD_NAME + "()",
							null,
							null,
							e );
		}
		return sWebJitiFactory;
	}

	/**
	 * Instantiates the on demand spec generator by first getting the WebJITI
	 * factory and then getting an instance instance.  
	 * @return a non-null SpecGenerator object. 
	 * @throws JDBException
	 */
	private synchronized SpecGenerator getWebJiti() throws JDBException {
		// One generator instance per map, bound to this map's session, created on first use.
		if( mWebJiti != null ) {
			return mWebJiti;
		}
		
		try {
			// If the factory could not be created this dereferences null; the NullPointerException
			// is caught below and reported as WEBJITI_INITIALIZATION_ERROR.
			mWebJiti = getWebJitiFactory().
				getWebJITIInstance( session );
		}
		catch ( Throwable t ) {
			throw new JDBException(JDBErrorCode.WEBJITI_INITIALIZATION_ERROR, 
					t, t.getMessage() );
		}
		return mWebJiti;
	}

	/**
	 * Tells whether personal specs are read and written by this map.
	 * @return the state of mPersonalSpecs
	 */
	boolean doReadPersonalSpecs() {
		return mPersonalSpecs;	 
	}
	
	/**
	 * Constructor.
	 * @param session the active session. 
	 * @param databaseAccess the destination database for the spec.
	 * @param serviceCache the cache. 
	 * @throws JDBException when the spec generate on demand flag
	 * cannot be read. 
	 */
	public SerializedSpecMap( 
			Session session, 
			JDBDatabaseAccess databaseAccess,
			JDBServiceCache serviceCache ) throws JDBException {
		this(session, databaseAccess, serviceCache, null, null, false );
	}
		
	/**
	 * Constructor.
	 * @param session the active session. 
	 * @param databaseAccess the destination database for the spec.
	 * @param serviceCache the cache. 
	 * @param user User for the spec. 
	 * @param language Language for the spec.
	 * @throws JDBException when the spec generate on demand flag
	 * cannot be read. 
	 */
	public SerializedSpecMap( 
			Session session, 
			JDBDatabaseAccess databaseAccess,
			JDBServiceCache serviceCache,
			String user,
			String language ) throws JDBException {
		this( session, databaseAccess, serviceCache, user, language, false );
	}
		
	/**
	 * Constructor.
	 * @param session the active session. 
	 * @param databaseAccess the destination database for the spec.
	 * @param serviceCache the cache. 
	 * @param user User for the spec. 
	 * @param language Language for the spec.
	 * @param personalSpecs whether personal specs are read and written.
	 * @throws JDBException when the spec generate on demand flag
	 * cannot be read. 
	 */
	public SerializedSpecMap( 
			Session session, 
			JDBDatabaseAccess databaseAccess,
			JDBServiceCache serviceCache,
			String user,
			String language,
			boolean personalSpecs) throws JDBException {
		// Session and database access are required; the service cache, user and language may be
		// null.
		if ( session == null ) {
			throw new NullPointerException( "session" );
		}
		if ( databaseAccess == null ) {
			throw new NullPointerException( "databaseAccess" );
		}
		this.databaseAccess = databaseAccess;
		this.session = session;
		this.serviceCache = serviceCache;
		this.user = user;
		this.language = language;
		this.mPersonalSpecs = personalSpecs;
		// The on-demand flag is read once here, so later changes to it do not affect an existing
		// map.
		this.specGenerateOnDemand = SpecGenOnDemandFlag.getFlag( session );
	}

    
    /**
     * This method determines that a particular user may access the Spec 
     * Map and throws an exception if not.
     * 
     * @throws JDBException the first JDBException in the cause chain of
     * a refused access, or SPEC_NOT_FOUND if there is none.
     */
    private void checkSpecAccess() throws JDBException {
        SpecMapControler specMapControler = SpecMapControler.getSingleton();
        try {
        	specMapControler.allowSpecAccess( session ); 
        }
        catch ( SpecMapTransientException e ) {
    		// Walks the whole cause chain and rethrows the first JDBException as is, keeping its
    		// error code; only when the chain has none is SPEC_NOT_FOUND raised.
    		Throwable cause = e.getCause();
    		while ( cause != null ) {
    			if ( cause instanceof JDBException ) {
    				throw (JDBException) cause;
    			}
    			else {
    				cause = cause.getCause();
    			}
    		}
            throw new JDBException(
    			JDBErrorCode.SPEC_NOT_FOUND,
				e	);

        }
	}
	
	/**
	 * Initiates an application spec on demand, and writes it into the
	 * specTable.
	 * 
	 * @param specRef The reference for that main object.
	 * @param language The Language the user is requesting.
	 * @param throwIfNotFound whether the method should throw an exception
	 * if the requested SpecReference is not found.
	 * @return the result of the search, either a valid PObject or null.
	 * @throws JDBException if specs cannot be generated or put.
	 */
	private PObject callWebJiti(SpecReference specRef, String language,
			boolean throwIfNotFound) throws JDBException {
		E1Logger logger = sE1Logger;
		// Manifests are never generated; null is returned even when throwIfNotFound is true.
		if ( specRef.getType() == SpecType.MANIFEST ) {
			logger.debug( LogUtils.SYS_JDBJ,
					"Generate on demand not supported for "+specRef,
					null, null, null );
			return null;
		}
		
		/**
		 * These specs are true application specs, and allow cross 
		 * application generation. Here, we request a given application
		 * spec. Reading personalized application specs is turned off
		 * while they are generated and written.
		 */
		boolean personalSpecs = mPersonalSpecs;
		mPersonalSpecs = false;
		try {
		
		/**
		 * Make the list of the application specs that were requested
		 */
		List applicationList = new LinkedList();
		applicationList.add( specRef );
		if ( logger.isDebug()) {
			logger.debug( LogUtils.SYS_JDBJ, 
					"Starting spec generate on demand: " + specRef, 
					null, null, null );
		}
		
		/**
		 * Here, we make the request to the spec generator.
		 */
		GeneratedSpecCollection specCollection = 
			getWebJiti().generate( applicationList, language, false, this );
		
		/**
		 * Store those specs in a place where the rendezvous can be made after
		 * we loop through and put the specs.
		 */
		HashMap generatedSpecMap = specCollection.getGeneratedSpecObjMap();

    	/**
    	 * Here, where the generator has written back specs, we write them.
    	 */
		PObject pObject = null;		
		Set mapPairs = generatedSpecMap.entrySet();
		for ( Iterator iSpecs = mapPairs.iterator(); iSpecs.hasNext(); ) {

			/**
			 * Take the spec reference.
			 */
			Map.Entry nextEntry = (Map.Entry) iSpecs.next();
			SpecReference generatedSpecRef = (SpecReference) nextEntry.getKey();
			if ( logger.isDebug() ) {
				logger.debug( LogUtils.SYS_JDBJ,
					"Generated spec on demand: " + generatedSpecRef,
					null,
					null,
					null );
			}

			/**
			 * And take the object.
			 */
			Object genSpecObj = nextEntry.getValue();
			
			/**
			 * If this is a PObject, write the spec; otherwise log the
			 * bad object.
			 */
			if ( genSpecObj instanceof PObject) {

				PObject generatedSpecPO = (PObject) genSpecObj;

				try {
					// Each generated spec replaces any stored copy and its cross references, since
					// deleteFirst and deleteCrossRef are both true.
					putSpec(generatedSpecRef, generatedSpecPO, true, true);
				} catch (JDBException e) {
					StringBuffer sb = new StringBuffer();
					sb.append("JDBException in SerializedSpecMap:callWebJiti for ");
					sb.append(generatedSpecRef);
					sb.append(" under main object ");
					sb.append(specRef);
					logger.severe(LogUtils.SYS_JDBJ, sb.toString(), null, null,
							null);
					// Any failed write stops the loop, so specs after it in the generated map are
					// not stored and cross references are not written.
					throw new JDBException(e);
				}
			}
			else {
				
				StringBuffer sb = new StringBuffer(286);
				sb.append("SerializedSpecMap.callWebJiti(): WebJiti passed a bad Object- ");
				sb.append(genSpecObj != null ? genSpecObj.getClass() : null);
				sb.append(" associated with SpecReference ");
				sb.append(generatedSpecRef);
				logger.severe(LogUtils.SYS_JDBJ, sb.toString(), null, null,
						null);
			}
		}

		/**
		 * Tables and Views that relate to ER descriptors are also
		 * updated with new cross references. We write these.
		 */
		Vector crossReferenceList = specCollection.getCrossReferences();
		// The cross reference table is created only when there is something to write.
		if ( (crossReferenceList != null) && 
				! crossReferenceList.isEmpty() ) {

			/* If the cross ref table was not loaded, do so. */

			if ( crossRefTable == null ) {
				crossRefTable = new CrossRefTable( 
						databaseAccess, null );
			}

			/**
			 * Write those cross references.  There is not specific
			 * exception handling here, so almost any failure in writing
			 * the database will be thrown out to the end application
			 * spec level.
			 */
            for(int i = 0; i < crossReferenceList.size(); i++)  {
				CrossReference crossReference = 
					(CrossReference) crossReferenceList.get( i );
				if ( crossReference != null ) {
					SpecReference ref = crossReference.getSpec();
					// Old references of the spec are removed before its new ones are added, so the
					// table holds exactly the generated list.
					crossRefTable.deleteSpec( ref );
					Vector referencedSpecs = crossReference.getReferencedSpecs();
					for ( int j = 0; j < referencedSpecs.size(); j++ ) {
						SpecReference referencedRef = 
							(SpecReference) referencedSpecs.get( j );
						crossRefTable.putSpec( ref, referencedRef, true );
					}
				}
	        }
		}
		
		/**
		 * Finally, search for the main object among those returned by
		 * the WebJITI code.
		 */
        pObject = null;
        
        // The main object is looked up after all generated specs are stored; a missing entry or a
        // non-PObject value counts as not found.
        Object pObjectOrError = generatedSpecMap.get( specRef );
        if( pObjectOrError instanceof PObject ) {
        	pObject = (PObject) pObjectOrError;
        }
        else {
        	if ( throwIfNotFound ) {        		
				// The non-PObject value, which may be null, is passed with the error.
				throw new JDBException(
						JDBErrorCode.WEBJITI_ERROR,
						specRef, pObjectOrError );
        	}
        }
        if ( logger.isDebug() ) {
			logger.debug( LogUtils.SYS_JDBJ,
					"Ending spec generation on demand: " + pObject, null,
					null, null );
		}
		return pObject;
		}
		finally {
			mPersonalSpecs = personalSpecs;
		}
	}
	
	/**
     * Deletes a spec and all cross references to this spec from the database 
     * as required by other specs being deleted.
     * 
     * @see SpecMap#deleteSpec
	 */
	public void deleteSpec(SpecReference specRef) throws JDBException {
		SpecDependency dependency = null;
		List deleteDepends = null;
        E1Logger logger = sE1Logger;
       
        if ( logger.isDebug() ) {
			logger.debug( LogUtils.SYS_JDBJ,
					"Getting delete dependecies for: " + specRef, null,
					null, null );
		}
        /* Get the depends */
        dependency = new SpecDependency();
        List referenceList = new ArrayList(1);
        referenceList.add( specRef );
        // The dependency list comes back in the order its entries must be deleted in.
        deleteDepends = dependency.getDeleteDependency( referenceList );
    	/* With Reusable subforms, a delete dependency of 
    	 * a reusable will not be found here.  We have to 
    	 * find this dependency and add it here.
    	 */
        if ( specRef.getType() == SpecType.APPLICATION ) {
    		// Only applications have reusable subform dependencies; this list holds an APPLICATION
    		// and an ER reference for each match.
    		deleteDepends.addAll( getReusableSubformDependency( specRef ) );
    	}
        /* The delete dependency list may already
         * include the object for which we are searching.
         */
        if ( ! deleteDepends.contains( specRef ) ) {
        	// Inserted at the front so the requested spec is deleted before its dependents.
        	deleteDepends.add( 0, specRef );
        }
        

        //Now we know what to delete and in what order
        SpecReference currSpec = null;

        for ( Iterator iterator = deleteDepends.iterator(); iterator.hasNext(); ) {
        	currSpec = (SpecReference)iterator.next();
        	if ( logger.isDebug() ) {
    			StringBuffer sb = new StringBuffer( 286 );
    			sb.append( "Found delete dependency " );
    			sb.append( specRef );
    			sb.append( " on " );
    			sb.append( currSpec );
    			sb.append( "." );
    			logger.debug( LogUtils.SYS_JDBJ, sb.toString(), null,
    					null, null );
    		}
        	deleteSpecInternal( currSpec );
        }
    }
        

	/**
     * Deletes all specs of a given type.
     * 
     * @see SpecMap#deleteSpecAll
     */
    public void deleteSpecAll( SpecType specType ) throws JDBException {
    	// A null type is rejected early rather than inside the wildcard reference.
    	if ( specType == null ) {
    		throw new NullPointerException( "specType" ); 
    	}
    	/*
    	 * A wildcard reference covering all specs of the type. Types that
    	 * need cross references get a wildcard delete in the cross reference
    	 * table; other types must support wildcard delete.
    	 */
    	SpecReference specRef = new SpecReference( "%", specType );
    	
    	// Types that need cross references are always allowed a wildcard delete; the support check
    	// applies only to the others.
    	if ( specType.isCrossReferenceNeeded() ) {
    		if ( crossRefTable == null ) {
    			crossRefTable = new CrossRefTable( 
    					databaseAccess, null );
    		}
			crossRefTable.deleteSpec( specRef );
		}
    	else {
    		if ( ! specType.isWildCardDeleteSupported() ) {
    			throw new JDBException( 
    					JDBErrorCode.WILDCARD_DELETE_NOT_VALID_FOR_SPECTYPE,
    					specType.toString() );
    		}
    	}
    	/*
    	 * Here, we also do a wildcard delete in the serialized spec table.
    	 * Deleting tables also wildcard deletes composite tables.
    	 */
    	if ( serializedSpecTable == null ) {
    		serializedSpecTable = new SerializedSpecTable( 
    				databaseAccess, serviceCache );
    	}
    	// This wildcard delete uses the map's user and language as they stand, without the DEFAULT
    	// fallback used on reads.
    	serializedSpecTable.deleteSpec( specRef, user, language );
    	if ( specType == SpecType.TABLE ) {
    		specRef = new SpecReference( "%", SpecType.COMPOSITE_TABLE );
    		// A table delete also removes every composite table built from it.
    		serializedSpecTable.deleteSpec( specRef, user, language, true );
    	}
    }
	
	/**
	 * Internal version of delete spec that deletes the spec itself without
	 * resolving delete dependencies. Wildcard references are expanded and
	 * each matching spec is deleted.
	 * 
	 * @param specRef The spec to delete.
	 * @throws JDBException if the spec or its cross references cannot be
	 * deleted.
	 */
	public void deleteSpecInternal( SpecReference specRef ) 
			throws JDBException {
            
        if ( serializedSpecTable == null ) {
    		serializedSpecTable = new SerializedSpecTable( 
    				databaseAccess, serviceCache );
    	}
        
        if ( crossRefTable == null ) {
			crossRefTable = new CrossRefTable( 
					databaseAccess, null );
		}
        
		/* if this is a wildcard specReference then get all
		 * specs that would match this specReference and delete
		 * specific specReferences individually.
		 */
		if ( specRef.getName().indexOf ( "%" ) >= 0 ) {
			SpecReference[] referenceList = 
				serializedSpecTable.getSpecReferences( specRef );
			for ( int i = 0; i < referenceList.length; i++ ) {
				System.out.println( 
						"Wildcard recursive delete: " +
						referenceList[i]+":" );
				deleteSpecInternal ( referenceList[i] );
				/* recursive call to delete specific specs */
			}
		}
        
		// Personal spec rows are matched according to mPersonalSpecs at the time of the call.
		serializedSpecTable.deleteSpec( 
				specRef, user, language, false, mPersonalSpecs );
		
		/*
		 * Remove the cross references of the spec.
		 */
    	SpecType specType = specRef.getType();
    	if ( specType.isCrossReferenceNeeded() ) {
			crossRefTable.deleteSpec( specRef );
		}
        
		/* Deleting a table also deletes its composite table spec. */
    	if ( specType == SpecType.TABLE ) {
			// Composite tables share the table's name, so the same name with COMPOSITE_TABLE type
			// finds them.
			specRef = new SpecReference ( 
					specRef.getName(), SpecType.COMPOSITE_TABLE );
			serializedSpecTable.deleteSpec( 
					specRef, user, language, true );
		}		
	}

	/**
	 * Test for spec existence and render to caller via SpecException.
	 * @see SpecMap#doesSpecExist
	 */
	public boolean doesSpecExist( SpecReference specRef ) 
		throws SpecException {
		try {
			checkSpecAccess();
			// The spec is read with throwIfNotFound true, so with generation on, a spec that
			// cannot be generated throws instead of returning false.
			return getSpecInternal( specRef, true ) != null;
		}
		catch ( JDBException e ) {
			throw new SpecException( e );
		}
	}

	/**
	 * @see SpecMap#doesSpecExistByUserAndLanguage
	 */
	public boolean doesSpecExistByUserAndLanguage( 
			SpecReference specRef, String user, String language ) 
			throws JDBException {
		checkSpecAccess();
		return getSpecByUserAndLanguageInternal( 
				specRef, user, language, true ) != null;
	}

	/**
	 * Returns the deserialized representation of the spec object
	 * for the spec.  Throws SpecException if the spec does not exist.
	 *
	 * @see SpecMap#getSpec
	 */
	public Object getSpec( SpecReference specRef ) 
			throws SpecException {
		try {
			checkSpecAccess();
			// The result is the deserialized object, not the PObject wrapper.
			return getSpecAsPObject( specRef ).getRecycledObject();
		}
		catch ( JDBException e ) {
			throw new SpecException( 
					e.getErrorCode(), e, specRef );
		}
	}

	/**
	 * Returns the PObject representation of the spec for
	 * a spec reference.
	 * 
	 * @return PObject structure containing the spec.
	 * @throws JDBException if the spec cannot be retrieved or does not exist.
	 */
	public PObject getSpecAsPObject( SpecReference specRef ) 
			throws JDBException {
		checkSpecAccess();
		PObject po =  getSpecInternal( specRef, true );
		if ( po == null ) {
			throw new JDBException(
					JDBErrorCode.SPEC_NOT_FOUND, specRef);
		}
		return po;
	}

	/**
	 * @see SpecMap#getSpec
	 */
	public PObject getSpec( SpecReference specRef, boolean throwIfNotFound ) 
			throws JDBException {
		checkSpecAccess();
		return getSpecInternal( specRef, throwIfNotFound );
	}
	
	/**
     * Returns the PObject representation of the spec, generating it on
     * demand if that is enabled.
	 * @param specRef the reference.
	 * @param throwIfNotFound whether the method should throw an exception
	 * if the requested SpecReference is not found.
	 * @return the spec object for the SpecReference, or null if not found. 
     */
	private PObject getSpecInternal( 
			SpecReference specRef, boolean throwIfNotFound  ) 
					throws JDBException {

		if ( serializedSpecTable == null ) {
    		serializedSpecTable = new SerializedSpecTable( 
    				databaseAccess, serviceCache );
		}

		SpecReference compositeTableSpec = specRef;
		// A null user reads as "DEFAULT" and a null language as "", for this call only; the fields
		// stay null.
		String user = this.user, language = this.language;
		if ( this.user == null ) {
			user = "DEFAULT";
		}
		if ( this.language == null ) {
			language = "";
		}

		SpecType specType = specRef.getType();
		// Views for tables and business views are primed before the locked read, using the key of
		// the base table.
		if ( specType.isCrossReferenceNeeded() ) {
			if ( serializedSpecView == null ) {
				serializedSpecView = new SerializedSpecView( 
					databaseAccess, serviceCache );
			}
			if ( specType == SpecType.COMPOSITE_TABLE ) {
				// A composite table is built from the table spec of the same name, so the table is
				// primed and, if needed, read or generated.
				compositeTableSpec = new SpecReference( 
						specRef.getName(), SpecType.TABLE );
			}
			SerializedSpecKey key = null;
			try {
				key = (SerializedSpecKey) specKeyDispenser.getObject();
				key.setSpecReference(compositeTableSpec);
				key.setUser(user);
				key.setLanguage(language);
				serializedSpecView.prime( key );
			}
			finally {
				// The key goes back to the dispenser even when priming throws; it must not be used
				// after release.
				specKeyDispenser.releaseObject(key);
			}
		}
			
		/**
		 * This lock is held while the search occurs for this object
		 * to ensure that two threads do not collide here.
		 */
		PObject so;
		// Read, fallback, generation and the composite write are serialized per lock name, so two
		// threads do not generate or store the same spec at once.
		synchronized(SpecMapLock.getNotificationLockForSpecRef(specRef)){
			if ( specType == SpecType.COMPOSITE_TABLE ) {
				so = (PObject) serializedSpecTable.getSpec( 
					specRef, user, language, true );
			}
			else {
				so = (PObject) serializedSpecTable.getSpec( 
					specRef, user, language );
			}
	
			// If the spec is not found, Webjiti is called when
			// generate on demand is enabled.
			if ( so != null ) {
				if ( specGenerateOnDemand ) {
					// Only with generation on is a stored spec that cannot be deserialized
					// dropped; with it off such a spec is returned as is.
					if ( so.getRecycledObject() == null )  {
						/*
						 * A spec that cannot be deserialized is treated
						 * like a failure to retrieve the spec, and is
						 * regenerated.
						 */
						E1Logger logger = sE1Logger;
						if ( logger.isDebug() ) {
							StringBuffer sb = new StringBuffer( 286 );
							sb.append( "Unable to deserialize spec for " );
							sb.append( specRef );
							sb.append( ", will regenerate it." );
							logger.debug( LogUtils.SYS_JDBJ, sb.toString(),
									null, null, null );
						}
						so = null;
					}
				}
			}	
			PObject so2 = null;
			if ( so != null ) {
				return so;
			}
			// A composite table missing from the store is rebuilt from the plain table spec.
			if ( specType == SpecType.COMPOSITE_TABLE ) {
				/* No jdbspec for composite, try to get composite table 
				   jdbobject */
				so2 = (PObject)serializedSpecTable.getSpec(
						compositeTableSpec, user, language);
			}
			if ( so == null && so2 == null && specGenerateOnDemand ) {
				// Generation is asked for the table, not the composite table, because the
				// composite one is derived below.
				so = callWebJiti( compositeTableSpec, language, throwIfNotFound );
			}
			else if ( so2 != null ) {
				so = so2;
			}

			/*
			 * For a composite table we must now check the
			 * TableInfo object, look up each column that is not itself a
			 * DDInfo object, and store the composite table object in the
			 * database.  We first must gather and array of DDInfo objects.
			 */
			if ( so != null && specType == SpecType.COMPOSITE_TABLE ) {
				// Each column is either a DDInfo already or an item name that is read as a DICT
				// spec, which may itself be generated.
				TableInfo ti = (TableInfo) so.getRecycledObject();
				Vector columns = ti.getColumns();
				int count = columns.size();
				DDInfo[] ddinfoList = new DDInfo[count];
				for ( int i = 0; i < count; i++ ) {
					Object objectOrReference = columns.elementAt( i );
					if ( objectOrReference instanceof DDInfo ) {
						ddinfoList[i] = (DDInfo) objectOrReference;
					}
					else {
						String ddinfo = objectOrReference.toString();
						Object object;
						try {
							object = getSpec( new SpecReference( 
								ddinfo, SpecType.DICT ) );
						}
						catch ( SpecException e ) {
							// A missing dictionary item aborts the build, so no partial composite
							// table is stored.
							throw new JDBException( e );
						}
						ddinfoList[i] = (DDInfo) object;
					}
				}
	
				JDBCompositeTableDDInfo jdbObject = 
					new JDBCompositeTableDDInfo( ti, ddinfoList );
				so = new PObject( specRef.getName(), jdbObject );
				// The built composite table is stored so later reads find it directly.
				serializedSpecTable.putSpec ( 
						specRef, user, language, so, true, true, false );
			}
		}
		return so;
	}

	/**
     * Returns the PObject representation of the spec object
     * for the spec, user, and language.  Throws JDBException if the 
     * spec does not exist.
	 *
	 * @see SpecMap#getSpecByUserAndLanguage
	 */
	public PObject getSpecByUserAndLanguage(
		SpecReference specRef, String user, String language) 
				throws JDBException {
		checkSpecAccess();
		PObject po = getSpecByUserAndLanguageInternal( 
				specRef, user, language, true );
		if ( po == null ) {
			throw new JDBException(
					JDBErrorCode.SPEC_NOT_FOUND, specRef);
		}
		return po;
	}

	/**
     * Returns the PObject representation of the spec object
     * for the spec, user, and language.  If the spec does not exist,
	 * the method will instruct the spec generator to generate a spec.
	 * @param specRef the reference of the spec.
	 * @param user the user. 
	 * @param language the language
	 * @param throwIfNotFound whether an exception is thrown if the spec
	 * cannot be generated.
	 * @return a PObject containing the spec, or null.
     */
	private PObject getSpecByUserAndLanguageInternal(
		SpecReference specRef, String user, String language, 
		boolean throwIfNotFound ) 
			throws JDBException {
		if ( specUserAndLanguageTable == null ) {
    		specUserAndLanguageTable = 
    			new SpecUserAndLanguageTable( databaseAccess, serviceCache );
		}
		PObject returnValue = null;
		Object retrieved = null;
		JDBLookupSequence jdbLookupSequence = null;
		SerializedSpecKey key = null;
		synchronized(SpecMapLock.getNotificationLockForSpecRef( specRef ) ) {
			
			try {
				// With neither user nor language the key carries nulls and goes straight to the
				// table, bypassing the lookup sequence and its cache.
				if ( user == null && language == null ) {
					key = (SerializedSpecKey) specKeyDispenser.getObject();
					key.setSpecReference( specRef );
					key.setPersonalSpecs( mPersonalSpecs );
					key.setUser( null );
					key.setLanguage( null );
					retrieved = specUserAndLanguageTable.getSingle( key );
				}
				else if ( language == null ) {
		        	// Create an object for the lookup.
		        	jdbLookupSequence = (JDBLookupSequence) lookupSequenceDispenser.getObject();
		        	jdbLookupSequence.setCacheNotFoundIndicators( false );
		        	jdbLookupSequence.setJDBBaseLookupServiceParams( specUserAndLanguageTable );
		        	jdbLookupSequence.setJDBServiceCache( serviceCache );
		        	
					key = (SerializedSpecKey) specKeyDispenser.getObject();
					key.setSpecReference( specRef );
					key.setPersonalSpecs( mPersonalSpecs );
	
					key.setLanguage( null );
				    // The personal spec is read first only when personal specs are on; otherwise
				    // only DEFAULT is tried.
				    if ( mPersonalSpecs ) {
					    key.setUser( user );
					    retrieved = jdbLookupSequence.getSingle( key );
				    }
					if ( retrieved == null ) {
						key.setUser( "DEFAULT" );
						retrieved =  jdbLookupSequence.getSingle( key );
					}
				}
				else {
		        	// Create an object for the lookup.
		        	jdbLookupSequence = (JDBLookupSequence) lookupSequenceDispenser.getObject();
		        	jdbLookupSequence.setCacheNotFoundIndicators( false );
		        	jdbLookupSequence.setJDBBaseLookupServiceParams( specUserAndLanguageTable );
		        	jdbLookupSequence.setJDBServiceCache( serviceCache );
		        	
					key = (SerializedSpecKey) specKeyDispenser.getObject();
					key.setSpecReference( specRef );
					key.setPersonalSpecs( mPersonalSpecs );
					key.setLanguage( language );
					if ( mPersonalSpecs ) {
						/** 
						 * We read the personal spec first.
						 */
					    key.setUser( user );
					    retrieved =	jdbLookupSequence.getSingle( key );
					}
					if ( retrieved == null ) {
					
						/** 
						 * Fall back to the DEFAULT user.
						 */
				    	key.setUser( "DEFAULT" );
				    	retrieved =	jdbLookupSequence.getSingle( key );
					}
					// Only with generation off is a last fallback to the DEFAULT user with a
					// single-space language made; with it on, a missing spec is generated instead.
					if ( retrieved == null && ! specGenerateOnDemand ) {
				    	key.setUser( "DEFAULT" );
				    	key.setLanguage( " " );
				    	retrieved =	jdbLookupSequence.getSingle( key );
			        }
				}
						
				/** 
				 * A spec that was found but cannot be deserialized is
				 * treated as missing and regenerated.
				 */
				if ( retrieved != null && specGenerateOnDemand ) {
					if ( ((PObject) retrieved).getRecycledObject() == null ) {
						E1Logger logger = sE1Logger;
						if ( logger.isDebug() ) {
							StringBuffer sb = new StringBuffer( 286 );
							sb.append( "Unable to deserialize spec for " );
							sb.append( specRef );
							sb.append( ", will regenerate it." );
							logger.debug( LogUtils.SYS_JDBJ, sb.toString(),
									null, null, null );
						}
						retrieved = null;
					}
				}

				/**
				 * Here, we figure out whether or not to call webjiti. This is given
				 * by the specGenerateOnDemand application level parameter.
				 */
				if ( retrieved == null ) {
					if ( specGenerateOnDemand ) {
						PObject po = callWebJiti( specRef, language, throwIfNotFound );
						if ( jdbLookupSequence != null ) {
							// The generated result, possibly null, closes the lookup sequence.
							jdbLookupSequence.end( po );
						}
						returnValue = po;
					}
					else {
						/**
						 * No spec was found in the database with
						 * or without a user specific spec.
						 */
						if ( jdbLookupSequence != null ) {
							jdbLookupSequence.end();
						}
						returnValue = null;
					}
				}
				else if ( retrieved == JDBLookupSequence.NOT_FOUND_SHORTCUT_ARRAY ) {
					returnValue = null;
				}
				else {
					returnValue = (PObject) retrieved;
				}
			}
			finally {
	    		/* returning all borrowed objects to their respective dispensers */
	    		specKeyDispenser.releaseObject(key);
	    		/* releasing dispenser for next caller that needs it */
	    		if(jdbLookupSequence != null) {
	    			// The lookup sequence is cleared before release so the next borrower does not
	    			// see this lookup's state.
	    			jdbLookupSequence.clear();
	        		lookupSequenceDispenser.releaseObject(jdbLookupSequence);
	    		}
			}
		}
		return returnValue;
	}

	/**
	 * @see SpecMap#putSpec
	 */
	public void putSpec( SpecReference specRef, PObject so, 
			boolean deleteFirst, boolean deleteCrossRef )
					throws JDBException {
		
		// Writes use a lock separate from reads, so a read of the same spec can run while a write
		// holds this lock.
		synchronized( SpecMapLock.getPutLockForSpecRef( specRef ) ) {
			
			if ( deleteFirst ) {
				// Deleting first also removes cross references and, for tables, the composite
				// table.
				deleteSpecInternal( specRef );
			}

			SpecType specType = specRef.getType();
			// Taken before the write so cross references can be built from the deserialized
			// columns.
			Object specObject = so.getRecycledObject();
			
			if ( serializedSpecTable == null ) {
	    		serializedSpecTable = new SerializedSpecTable( 
	    				databaseAccess, serviceCache );
			}
			try {
				serializedSpecTable.putSpec(
	    			    specRef, user, language, 
	    			    so, deleteCrossRef, false,
	    			    this.mPersonalSpecs );
			}
			catch ( JDBException e ) {
				StringBuffer sb = new StringBuffer();
				sb.append("JDBException in SerializedSpecMap:putSpec() for ");
				sb.append(specRef);
				sE1Logger.severe( LogUtils.SYS_JDBJ, sb.toString(), null, null, null );
				throw new JDBException(e);
			}
			if ( specType.isCrossReferenceNeeded() ) { 
				if ( crossRefTable == null ) {
					crossRefTable = new CrossRefTable( 
							databaseAccess, null );
				}
				Vector columns = null;
				if ( specObject instanceof TableInfo) {
					columns = ((TableInfo) specObject).getColumns();
				}
				else if ( specObject instanceof BusViewInfo ) {
					columns = ((BusViewInfo) specObject).getColumns();
				}
				else {
					if ( sE1Logger.isDebug() ) {
						StringBuffer sb = new StringBuffer( 286 );
						sb.append( "Ignoring spec object for " );
						sb.append( specRef );
						sb.append( "." );
						sE1Logger.debug( LogUtils.SYS_JDBJ,
								sb.toString(), null, null, null );
					}
				}
				if ( columns != null ) {
					// The spec references itself, then each distinct dictionary item among its
					// columns once; for example columns A, B, A give two DICT rows.
					crossRefTable.putSpec( specRef, specRef, deleteCrossRef );
					Set checkSet = new HashSet();
					for ( int i = 0; i < columns.size(); i++ ) {
						Object columnObject = columns.elementAt( i );
						String dictItemName = null;
						if ( columnObject instanceof DBRef ) {
							dictItemName = 
								((DBRef) columnObject).getDict().toString();
						}
						else if ( columnObject instanceof DDInfo ){
							dictItemName = 
								((DDInfo)columnObject).getDDict().toString();
						}
						else {
							// Columns that are neither DBRef nor DDInfo are treated as dictionary
							// item names by their text.
							dictItemName = columnObject.toString();
						}
						if ( ! checkSet.contains( dictItemName ) ) {
							crossRefTable.putSpec( 
									specRef, new SpecReference ( 
											dictItemName, SpecType.DICT ), deleteCrossRef );
							checkSet.add( dictItemName );
						}
					}
				}
			}
		}
	    
    }
	
	/**
	 * @see SpecMap#putCrossReference
	 */
    public synchronized void putCrossReference(
    		CrossReference crossReference, 
    		boolean delete, 
    		boolean putIfPresent ) throws JDBException {
    	if ( crossRefTable == null ) {
			crossRefTable = new CrossRefTable( 
					databaseAccess, null );
		}
		SpecReference ref = crossReference.getSpec();
		Vector referencedSpecs = crossReference.getReferencedSpecs();
		if ( delete ) {
			crossRefTable.deleteSpec( ref );
		}
		for ( int j = 0; j < referencedSpecs.size(); j++ ) {
			SpecReference referencedRef = 
				(SpecReference) referencedSpecs.get( j );
			crossRefTable.putSpec( ref, referencedRef, putIfPresent );
		}
    }   
    
	/**
	 * This method returns a list of spec references (application and ER)
	 * that are reusable subform dependencies on the given application
	 */
	private ArrayList getReusableSubformDependency(SpecReference appRef) throws JDBException {
		ArrayList explicitReusableList = new ArrayList(10);
		// Only applications can have reusable subforms; any other type yields an empty list.
		if (appRef.getType() != SpecType.APPLICATION) {
			return explicitReusableList;
		}
		
		//Get table F989998
		JDBBaseLookupService crossRefLookup =
			new JDBBaseLookupService(databaseAccess,
					"Reusable Subform Cross Reference Lookup",
					null, 
					F989998.getInstance(),
					CrossRefSelectByOIDSelectionFactory.INSTANCE,
					null,
					AppCrossRefDataFactory.INSTANCE,
					null,
					null,
					false );

	
		//do a wildcard search for all applications whose name
		//begins with the given application name.
		SpecReference searchRef = 
			new SpecReference(appRef.getName() + "%", SpecType.APPLICATION);
		SerializedSpecKey key = null;
		Object objList = null;
		try {
			key = (SerializedSpecKey)specKeyDispenser.getObject();
			key.setSpecReference(searchRef);
			key.setUser(null);
			key.setLanguage(null);
			objList = crossRefLookup.get ( key );
		}
		finally{
			/* returning all borrowed objects to their respective dispensers */
			specKeyDispenser.releaseObject(key);
		}
		if(objList != null && ((Object[])objList).length > 0) {
			Object[] obj = (Object[])objList;
			for(int i = 0, len = obj.length; i < len; i++) {
				explicitReusableList.add((SpecReference)obj[i]);
				explicitReusableList.add(new SpecReference (((SpecReference)obj[i]).getName(), SpecType.ER));
			}
		}
		return explicitReusableList;
	}
	
	/**
	 * The implementation of
	 * {@link com.brivoza.base.spec.ISerializedSpecReader#getSpecForWebJiti}
	 *
	 * Reads the DEFAULT user spec for this map's language straight from the
	 * spec table. Returns null if the spec is not found or cannot be read.
	 */
	public Object getSpecForWebJiti(String name, SpecType type) {
		if(null == specUserAndLanguageTable)
		{	specUserAndLanguageTable = new SpecUserAndLanguageTable(databaseAccess, serviceCache);
		}
		String language = this.language;
		// A null language reads as "", the same default used by getSpecInternal.
		if(null == this.language)
			language = "";
		
		SpecReference searchRef = new SpecReference(name, type);
		SerializedSpecKey key = (SerializedSpecKey)specKeyDispenser.getObject();
		key.setSpecReference(searchRef);
		// Personal specs are always off here, whatever the map's setting, so the generator reads
		// only DEFAULT user specs.
		key.setPersonalSpecs(false);
		key.setUser("DEFAULT");
		key.setLanguage(language);
		Object pObj = null; 
		
		try
		{	pObj = specUserAndLanguageTable.getSingle(key);
		}
		catch(JDBException e)
		{	pObj = null;
		}
		
		// Released only on this path; an unchecked exception from the read would not return the
		// key.
		specKeyDispenser.releaseObject(key);
		Object ret = null;
		if(null != pObj && pObj instanceof PObject)
		{	Object internalObject = ((PObject)pObj).getRecycledObject();
        	if(null != internalObject)
        		ret = internalObject;
		}
		return ret;
	}
	
//--------------INNER CLASS----------------------------------
    /**
     * Lock objects for spec references, stored by lock name in this class'
     * static fields.
     */
    private static class SpecMapLock {
    	
		/**
		 * The locks for objects being retrieved.  
		 */
		private static Map sObjectsBeingRetrieved = new WeakHashMap(4999);
		
		/**
		 * The locks for objects being written.  
		 */
		private static Map sObjectsBeingWritten = new WeakHashMap(4999);

		
		/**
    	 * This method synchronizes and returns locks based on the SpecReferences
    	 * of the various object types. The map keeps weak references to the
    	 * lock names, so that we allow garbage collection when the objects 
    	 * are not in use.
    	 * 
    	 * @param specRef the reference to lock.
    	 * @return the lock object for the reference.
    	 */
    	static Object getNotificationLockForSpecRef(SpecReference specRef) {
    		if ( specRef == null ) {
    			throw new NullPointerException ( "specRef" );
    		}
    		String lockName = specRef.getLockName();
    		Object lock;
			// The map itself is synchronized because WeakHashMap is not thread safe, and
			// get-then-put must be atomic so one name yields one lock.
			synchronized( sObjectsBeingRetrieved ) {
	    		lock = sObjectsBeingRetrieved.get( lockName );
				if (null == lock) {
					lock = new Object();
					sObjectsBeingRetrieved.put(lockName, lock);
				}
			}
			return lock;
    	}

    	/**
    	 * This method synchronizes and returns locks based on the SpecReferences
    	 * of the various object types. The map keeps weak references to the
    	 * lock names, so that we allow garbage collection when the objects 
    	 * are not in use.
    	 * 
    	 * @param specRef the reference to lock.
    	 * @return the lock object for the reference.
    	 */
    	static Object getPutLockForSpecRef( SpecReference specRef) {
    		if ( specRef == null ) {
    			throw new NullPointerException ( "specRef" );
    		}
    		String lockName = specRef.getLockName();
    		Object lock;
    			synchronized( sObjectsBeingWritten ) {
	    		lock = sObjectsBeingWritten.get( lockName );
				if (null == lock) {
					lock = new Object();
					sObjectsBeingWritten.put(lockName, lock);
				}
			}
			return lock;
    	}

    }
    
}
