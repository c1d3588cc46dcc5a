package com.brivoza.system.security.db;

import com.brivoza.system.security.SecurityEntry;
import com.brivoza.system.security.SecurityServerLoginContext;
import com.brivoza.system.security.SecurityServerResponse;

import java.util.Vector;

/**
 * This class defines a SecurityServer Response for the Default JDE
 * Implementation of the SecurityServer
 * 
 */

public class SecurityServerDBResponse extends SecurityServerResponse
{
  /**
   * @param authenticationLevel The authentication level of the user
   * @param loginContext The logincontext of the user assigned by the SecurityServer
   * @param authorizedList A list of role codes, org structures, etc.
   */
  public SecurityServerDBResponse( int authenticationLevel, SecurityServerLoginContext loginContext, Object authorizedList )
  {
    super( authenticationLevel, loginContext, authorizedList );
    setPasswordStatus(authorizedList);
  }
  
	public SecurityEntry getDefaultSecurityEntry(String username, String password, String group)
	{
	    return new DBSecurityData(  username, password, 0, null, username, password, "", group, "", "", "", "", "", "", "", "", "", 0, 0 );
	}

	private void setPasswordStatus(Object obj)
	{
	  Vector authVector = this.getSecurityEntries();
	  DBSecurityData securityData = null;
	  // Only the first security entry is checked; a null or empty list leaves the response type
	  // unchanged.
	  if (authVector != null && authVector.size() > 0) {
	    securityData = (DBSecurityData) authVector.elementAt(0);
	    if (securityData.scsecfrq > 0) {
	      long millisPass = 0;
	      long nowmillis = 0;
	      long millisMaxpass = 0;
	      long millisWarnPass = 0;
	      nowmillis = System.currentTimeMillis();
	      if (securityData.scseclst != null)
	          millisPass = nowmillis - securityData.scseclst.getTime();
	      // The cast to long keeps the day-to-millisecond product from overflowing int. With
	      // scsecfrq 30, expiry is after 30 days and the warning starts after 25.
	      millisMaxpass = (long) securityData.scsecfrq * 1000 * 60 * 60 * 24;
	      millisWarnPass = (long) (securityData.scsecfrq - 5) * 1000 * 60 * 60 * 24;
	      if(millisPass > millisMaxpass){
		setResponseType(13);
	      }else if(millisPass > millisWarnPass){
		  // The partial day rounds down, then one is added. With 2.5 days left this reports 3.
		  int noofdays = (int) ( (millisMaxpass - millisPass)/(1000 * 60 * 60 * 24));
		  setNumberofDays(noofdays + 1);
		  setResponseType(14);
	      }
	      // scsecf3 must not be null here. A value of "1" forces type 13, even over a type 14
	      // warning.
	      if ("1".equals(securityData.scsecf3.trim()))
	      {
		setResponseType(13);		  
	      }
	    }
	  }
	}
}
