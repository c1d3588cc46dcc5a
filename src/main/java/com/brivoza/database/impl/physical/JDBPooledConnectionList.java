package com.brivoza.database.impl.physical;

import java.util.LinkedList;
import java.util.List;

/**
 * A JDBPooledConnection wrapper that keeps a count of all the connections created for this object pool.
 * This class is only accessible from the Connection pool framework classes   
 */
public class JDBPooledConnectionList {
    
    /**
     * Holds the pool's connections. The list is handed out directly by getConnections, so callers
     * mutate it in place.
     */
    private List mConnections;
    /**
     * The number of connections this pool has created. The value is only changed through
     * setConnectionsProduced and is not kept in step with the lists here.
     */
    private int mConnectionsProduced = 0;
    /**
     * Connections currently lent out. It is separate from mConnections, and size() counts only
     * mConnections.
     */
    private List mCheckedoutConnections;
    private String objectName = null;	
    private String poolKey = null;	
    
    
    /**
     * Constructor
     */
    JDBPooledConnectionList(){
        // Neither list is synchronized. Callers must guard access, as close() does by locking the
        // pool.
        mConnections = new LinkedList();
        mCheckedoutConnections = new LinkedList();
    }
  
    
    /**
     * @return Returns the mConnectionsProduced.
     */
    int countOfConnectionsProduced() {
        return mConnectionsProduced;
    }
    
    
    /**
     * @return Returns the mConnections.
     */
    List getConnections() {
        return mConnections;
    }
    
    
    /**
     * @return Returns the mCheckedoutConnections.
     */
    List getCheckedoutConnections() {
        return mCheckedoutConnections;
    }
    
    
    /**
     * @param connectionsProduced The mConnectionsProduced to set.
     */
    void setConnectionsProduced(int connectionsProduced) {
        this.mConnectionsProduced = connectionsProduced;
    }
    
    
    int size(){
        return mConnections.size();
    }
    
    
    int checkedoutSize(){
        return mCheckedoutConnections.size();
    }
    
	/**
     * @param objectName The objectName to set.
     */
    public  void setObjectName(String objectName){
	    this.objectName = objectName;
    }	
    
	/**
     * @return Returns the objectName.
     */
    public String getObjectName(){
	    return objectName;
    }
    
	/**
     * @param poolKey The poolKey to set.
     */
    public void setPoolKey(String poolKey) {
        this.poolKey = poolKey;
    }
    
    
	/**
     * @return Returns the poolKey.
     */
    public String getPoolKey() {
        return poolKey;
    }
}
