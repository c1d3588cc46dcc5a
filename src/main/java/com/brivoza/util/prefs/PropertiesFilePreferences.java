/*
 * Presents a flat Properties object as a java.util.prefs node tree: a dot-free property name is a
 * key of this node, and the text before the first dot names a child node. Each child is built on
 * demand from the parent's properties whose names start with the child name and a dot, with that
 * prefix cut off, so nesting repeats level by level. Key reads, writes and removals act on the
 * node's own Properties, while flush, sync and node removal always throw.
 */
package com.brivoza.util.prefs;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

public class PropertiesFilePreferences 
  extends AbstractPreferences
{
  /**
   * Backing store for this node alone; a child node gets its own Properties, filled from this one
   * when the child is created.
   */
  private Properties props;

  public PropertiesFilePreferences(Properties properties)
  {
    super(null, "");
    this.props = properties;
  }

  public PropertiesFilePreferences(AbstractPreferences parent, String name, Properties properties)
  {
    super(parent, name);
    this.props = properties;
  }

  public boolean isUserNode()
  {
    return true;
  }
  @Override
protected String[] childrenNamesSpi() throws  BackingStoreException{
    List names = new LinkedList();
    Enumeration pnames = this.props.propertyNames();
    while (pnames.hasMoreElements())
    {
      String pname = (String)pnames.nextElement();
      int index = pname.indexOf(".");
      if (index != -1)
      {
        String nodeName = pname.substring(0, index);
        if (!names.contains(nodeName))
          names.add(nodeName);
      }
    }
    String[] namesArray = new String[names.size()];
    names.toArray(namesArray);
    return namesArray;
  }
  @Override
protected AbstractPreferences childSpi(String name) {
    Properties props = new Properties();
    Enumeration pnames = this.props.propertyNames();
    while (pnames.hasMoreElements())
    {
      String pname = (String)pnames.nextElement();
      if ((!pname.startsWith(name + ".")) || (pname.equals(name))) {
        continue;
      }
      props.put(pname.substring(name.length() + 1), this.props.get(pname));
    }

    return new PropertiesFilePreferences(this, name, props);
  }
  @Override
protected String[] keysSpi() throws BackingStoreException {
    List keys = new LinkedList();
    Enumeration pnames = this.props.propertyNames();
    while (pnames.hasMoreElements())
    {
      String pname = (String)pnames.nextElement();

      if ((pname.indexOf(".") != -1) || (keys.contains(pname))) {
        continue;
      }
      keys.add(pname);
    }

    String[] keysArray = new String[keys.size()];
    keys.toArray(keysArray);
    return keysArray;
  }
  @Override
protected String getSpi(String key) {
    return this.props.getProperty(key);
  }
  @Override
protected void putSpi(String key, String value) {
    Enumeration pnames = this.props.propertyNames();
    boolean match = false;
    while (pnames.hasMoreElements())
    {
      String pname = (String)pnames.nextElement();
      if ((pname.indexOf(".") != -1) || (!key.equals(pname)))
        continue;
      match = true;
      this.props.setProperty(key, value);
      break;
    }

    if (!match)
      this.props.put(key, value);
  }
  @Override
protected void removeSpi(String key) {
    this.props.remove(key);
  }

  protected void flushSpi()
    throws BackingStoreException
  {
    throw new BackingStoreException("flush API not implemented");
  }
  @Override
protected void syncSpi() throws BackingStoreException {
    throw new BackingStoreException("sync API not implemented");
  }
  @Override
protected void removeNodeSpi() throws BackingStoreException {
    throw new BackingStoreException("removeNode API not implemented");
  }
}
