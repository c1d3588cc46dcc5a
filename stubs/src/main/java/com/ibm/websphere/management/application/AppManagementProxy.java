/*
 * Stand-in for the WebSphere Application Server application management client
 * (com.ibm.websphere.management.application.AppManagementProxy), which no public registry serves.
 * The proxy hands each AppManagement call to the server's "WebSphere:type=AppManagement" MBean
 * through the admin client, the way the agent's WAS6 target invokes that MBean itself.
 */
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.AdminClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

import javax.management.ObjectName;

public class AppManagementProxy {

    private AppManagementProxy() {
    }

    public static AppManagement getJMXProxyForClient(final AdminClient adminClient) throws Exception {
        Set names = adminClient.queryNames(ObjectName.getInstance("WebSphere:type=AppManagement,*"), null);
        if (names == null || names.isEmpty()) {
            throw new Exception("The WebSphere server has no application management service.");
        }
        final ObjectName appManagement = (ObjectName) names.iterator().next();
        return (AppManagement) Proxy.newProxyInstance(AppManagement.class.getClassLoader(),
                new Class[] { AppManagement.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Class[] types = method.getParameterTypes();
                        String[] signature = new String[types.length];
                        for (int i = 0; i < types.length; i++) {
                            signature[i] = types[i].getName();
                        }
                        return adminClient.invoke(appManagement, method.getName(), args, signature);
                    }
                });
    }
}
