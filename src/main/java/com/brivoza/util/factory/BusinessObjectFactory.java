/*
 * Builds business objects by reading the implementing class name from the system preferences tree
 * and instantiating it. For a requested type a.b.Order, the node is /a/b and the key is Order. One
 * shared instance is made when the class loads and is returned by getInstance.
 */
package com.brivoza.util.factory;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import java.util.prefs.Preferences;

public class BusinessObjectFactory {
	private static E1Logger  sE1Logger = JdeLog.getE1Logger(BusinessObject.class.getName());

    private static BusinessObjectFactory factory = new BusinessObjectFactory();

    private BusinessObjectFactory()
    {
    }

    public BusinessObject createInstance(Class clsName)
        throws BusinessObjectCreationException
    {
        String name = clsName.getName();
        // The implementing class is looked up in the system preferences node named after the package
        String pkgName = '/' + name.substring(0, name.lastIndexOf(".")).replace('.', '/');
        Preferences admins = Preferences.systemRoot().node(pkgName);
        String targetObject = admins.get(name.substring(name.lastIndexOf(".") + 1), null);
        // No entry under the simple name means no implementation is configured for the type.
        if(targetObject == null)
            throw new BusinessObjectCreationException(BusinessObjectCreationErrorCode.TYPE_VALUE_NOT_DEFINED, name);
        Object obj;
        try
        {
            // Needs an accessible no-argument constructor; any load or construction failure is
            // logged and rethrown as BUSINESS_OBJECT_CREATION_ERROR.
            obj = Class.forName(targetObject).newInstance();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            sE1Logger.severe(LogUtils.SYS_BASE, null, null, null, ex);
            throw new BusinessObjectCreationException(BusinessObjectCreationErrorCode.BUSINESS_OBJECT_CREATION_ERROR, ex, name);
        }
        // The BusinessObject check runs first, so an object of neither type reports
        // TYPE_NOT_BUSINESS_OBJECT_TYPE.
        if(!com.brivoza.util.factory.BusinessObject.class.isInstance(obj))
            throw new BusinessObjectCreationException(BusinessObjectCreationErrorCode.TYPE_NOT_BUSINESS_OBJECT_TYPE, name);
        if(!clsName.isInstance(obj))
            throw new BusinessObjectCreationException(BusinessObjectCreationErrorCode.TYPE_NOT_GIVEN_TYPE, name);
        else
            return (BusinessObject)obj;
    }

    public static BusinessObjectFactory getInstance()
    {
        return factory;
    }

}
