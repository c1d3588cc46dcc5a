/*
 * Holds the network settings: connect and listen service numbers, pool size, server timeout, trace
 * setting and one definition per kernel range. load fills them from the JDENET section of the
 * property source and from sections JDENET_KERNEL_DEF1 to JDENET_KERNEL_DEFn, where n comes from
 * maxKernelRanges. Each definition's processor class is instantiated once during load only to
 * check it, and failures are only logged. The four-argument constructor sets only ports and kernel
 * data, so the other fields keep their zero or null defaults.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeProperty;

public class JdeNetConfig
{
  private int serviceNameConnect;
  private int serviceNameListen;
  private String netTrace;
  private int maxPoolSize;
  private int enterpriseServerTimeout;
  private int maxKernelType;
  /**
   * Null until load or the four-argument constructor sets it; toString reads its length, so it
   * needs one of the two first.
   */
  private JdeNetKernelDef[] kernelDef;
  private static E1Logger sE1Logger = JdeLog.getE1Logger( JdeNetConfig.class.getName() );

  public JdeNetConfig()
  {
  }

  /**
   * maxKernelType is stored as given and not checked against kernelDef.length; toString loops over
   * the array.
   */
  public JdeNetConfig(int serviceNameConnect, int serviceNameListen, int maxKernelType, JdeNetKernelDef[] kernelDef)
  {
    this.serviceNameConnect = serviceNameConnect;
    this.serviceNameListen = serviceNameListen;
    this.maxKernelType = maxKernelType;
    this.kernelDef = kernelDef;
  }

  public void load()
  {
    serviceNameConnect = JdeProperty.getProperty("JDENET", "serviceNameConnect", 6003);
    serviceNameListen = JdeProperty.getProperty("JDENET", "serviceNameListen", 6003);
    maxPoolSize = JdeProperty.getProperty("JDENET", "maxPoolSize", 30);
    enterpriseServerTimeout = JdeProperty.getProperty("JDENET", "enterpriseServerTimeout", 90000);
    netTrace = JdeProperty.getProperty("JDENET", "netTrace", "false");
    // The key maxKernelRanges sets both maxKernelType and the array size; 0 gives an empty array,
    // and a negative value makes the array creation throw NegativeArraySizeException.
    maxKernelType = JdeProperty.getProperty("JDENET", "maxKernelRanges", 1);

    kernelDef = new JdeNetKernelDef[maxKernelType];

    int startMessageRange;
    int endMessageRange;
    int maxNumberOfThread;
    String krnlName;
    String processClassName;
    StringBuffer sb = null;
    String kernelDefKey = null;

    for(int i=0; i<maxKernelType; i++)
    {
      // Section names are numbered from 1, so array slot 0 reads JDENET_KERNEL_DEF1; with
      // maxKernelRanges 2, the sections are JDENET_KERNEL_DEF1 and JDENET_KERNEL_DEF2.
      sb = new StringBuffer("JDENET_KERNEL_DEF");
      sb.append(i+1);
      kernelDefKey = sb.toString();
      kernelDef[i] = new JdeNetKernelDef();

      krnlName = JdeProperty.getProperty(kernelDefKey, "krnlName", "XAPI Kernel");
      kernelDef[i].setdescription(krnlName);

      // With the defaults, every kernel definition covers message types 15001 to 15250 with up to
      // 3 threads. Several sections left unset therefore all get the same range.
      startMessageRange = JdeProperty.getProperty(kernelDefKey, "startMessageRange", 15001);
      kernelDef[i].setStartMessageRange(startMessageRange);

      endMessageRange = JdeProperty.getProperty(kernelDefKey, "endMessageRange", 15250);
      kernelDef[i].setEndMessageRange(endMessageRange);

      maxNumberOfThread = JdeProperty.getProperty(kernelDefKey, "maxNumberOfThread", 3);
      kernelDef[i].setMaxNumberOfThread(maxNumberOfThread);

      processClassName = JdeProperty.getProperty(kernelDefKey,
          "processClassName",
          "com.brivoza.runtime.virtual.xapi.PublishedMessageProcessor");
      kernelDef[i].setProcessClassName(processClassName);

      // Dispatch index and active-thread count start at zero for every definition on each load.
      kernelDef[i].setLastDispatchIndex(0);
      kernelDef[i].setNumActiveThread(0);

      try
      {
        // The instance is thrown away; this only checks that the class can be loaded and built. A
        // failure is logged, and the definition keeps the class name anyway.
        Class.forName(kernelDef[i].getProcessClassName()).newInstance();
      }
      catch (ClassNotFoundException cnfEx)
      {
        sE1Logger.severe( LogUtils.SYS_NET, "JdeNetConfig: ClassNotFoundException "+cnfEx.getMessage()+" for newInstance, " + processClassName, null, null, cnfEx);
      }
      catch (Exception e)
      {
        sE1Logger.severe( LogUtils.SYS_NET, "JdeNetConfig: Exception "+e, null, null, e);
      }
    }
  }

  public int getServiceNameConnect()
  {
    return serviceNameConnect;
  }

  public int getServiceNameListen()
  {
    return serviceNameListen;
  }

  public String getNetTrace()
  {
    return netTrace;
  }

  public int getMaxPoolSize()
  {
    return maxPoolSize;
  }

  public int getEnterpriseServerTimeout()
  {
    return enterpriseServerTimeout;
  }

  public int getMaxKernelType()
  {
    return maxKernelType;
  }

  public JdeNetKernelDef[] getKernelDefinition()
  {
    return kernelDef;
  }

  public String toString()
  {
    // The initial capacity only sizes the buffer, assuming about 40 characters per kernel
    // definition; longer output still works.
    StringBuffer sb = new StringBuffer(200 + (kernelDef.length * 40));

    sb.append("JDENET Configuration:");sb.append("\n");
    sb.append("   serviceNameConnect: ").append(serviceNameConnect);sb.append("\n");
    sb.append("   serviceNameListen: ").append(serviceNameListen);sb.append("\n");
    sb.append("   maxPoolSize: ").append(maxPoolSize);sb.append("\n");
    sb.append("   enterpriseServerTimeoutSize: ").append(enterpriseServerTimeout);sb.append("\n");
    sb.append("   netTrace: ").append(netTrace);sb.append("\n");
    sb.append("   maxKernelType: ").append(maxKernelType);sb.append("\n");


    for (int i = 0; i < kernelDef.length; i++)
    {
      sb.append("Kernel Definition ").append(i + 1).append(":\n");
      sb.append(kernelDef[i]);
      sb.append("\n");
    }

    return sb.toString();
  }

  public void setServiceNameConnect(int serviceNameConnect)
  {
    this.serviceNameConnect = serviceNameConnect;
  }

  public void setServiceNameListen(int serviceNameListen)
  {
    this.serviceNameListen = serviceNameListen;
  }

  /* Allow class loading methods to throw a NoClassDefFoundError 
   * instead of a ClassNotFoundException.
   */
	
  static Class classForName(String className)
  {
    // NoClassDefFoundError is unchecked, so callers need no throws clause.
    try 
    {
      return Class.forName(className);
    } 
    catch (ClassNotFoundException e) 
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
