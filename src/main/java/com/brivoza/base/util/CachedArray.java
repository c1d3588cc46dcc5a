/*
 * Keeps an array copy of a collection and syncs the two lazily, in whichever direction is stale.
 * While primed, the array holds the current data, and markRead copies it into the collection
 * before the collection is read. markChange does the same and then drops the array, so getContents
 * rebuilds it from the collection.
 */
package com.brivoza.base.util;

import java.lang.reflect.Array;
import java.util.Collection;

class CachedArray
{
  private Collection collection;
  private Object[] contents;
  // True while the array holds data not yet copied into the collection.
  private boolean primed;
  /**
   * Component type of the arrays that getContents builds; java.lang.Object unless a constructor
   * supplies another type.
   */
  private Class type;
static Class objectClass;

  CachedArray(Collection set)
  {
    this.contents = null;
    this.primed = false;
    this.type = (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
    this.collection = set;
  }

  CachedArray(Collection set, Class type)
  {
    this.contents = null;
    this.primed = false;
    this.type = (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);

    this.collection = set;
    this.type = type;
  }

  CachedArray(Collection set, Object[] contents)
  {
    this.contents = null;
    this.primed = false;
    this.type = (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);

    this.collection = set;
    this.contents = contents;
    this.primed = true;
  }

  CachedArray(Collection set, Object[] contents, Class type)
  {
    this.contents = null;
    this.primed = false;
    this.type = (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);

    this.collection = set;
    this.contents = contents;
    this.primed = true;
    this.type = type;
  }

  Object[] getContents()
  {
    if (this.contents == null)
    {
      // Builds a typed array of exactly the collection's size for toArray to fill; toArray throws
      // ArrayStoreException if an element does not match type.
      this.contents = ((Object[])Array.newInstance(this.type, this.collection.size()));
      this.contents = this.collection.toArray(this.contents);
    }

    return this.contents;
  }

  Class getType() {
    return this.type;
  }

  void markChange() {
    markRead();
    this.contents = null;
  }

  void markRead() {
    if (this.primed)
    {
      // The collection's earlier elements are discarded. What a copy keeps depends on the
      // collection, e.g. a set given {a, a} holds one element.
      this.collection.clear();
      for (int i = 0; i < this.contents.length; i++) {
        this.collection.add(this.contents[i]);
      }
      this.primed = false;
    }
  }

  void setContents(Object[] contents) {
    this.contents = contents;
    this.primed = true;
  }
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
