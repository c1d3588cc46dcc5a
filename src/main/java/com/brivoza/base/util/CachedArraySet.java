/*
 * Implements Set over a delegate set, a HashSet by default, while keeping an array snapshot of its
 * elements in a CachedArray. Changing methods call markChange before the delegate changes, and
 * reading methods call markRead first, so an array handed in as contents reaches the delegate
 * before it is used. Because the delegate is a set, copying in an array with repeated elements
 * collapses them. Given {a, a}, size() returns 1, yet getCachedArray keeps returning both entries
 * until the next change.
 */
package com.brivoza.base.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CachedArraySet
  implements Set
{
  private Set delegate;
  private CachedArray cachedArray;

  public CachedArraySet()
  {
    this.delegate = new HashSet();
    this.cachedArray = new CachedArray(this.delegate);
  }

  /**
   * Each public constructor that takes arguments rejects a null argument with a
   * NullPointerException that names the parameter.
   */
  public CachedArraySet(Class type) {
    if (type == null) {
      throw new NullPointerException("type");
    }

    this.delegate = new HashSet();
    this.cachedArray = new CachedArray(this.delegate, type);
  }

  public CachedArraySet(Set delegate) {
    if (delegate == null) {
      throw new NullPointerException("delegate");
    }

    this.delegate = delegate;
    this.cachedArray = new CachedArray(this.delegate);
  }

  public CachedArraySet(Set delegate, Class type) {
    if (delegate == null) {
      throw new NullPointerException("delegate");
    }

    if (type == null) {
      throw new NullPointerException("type");
    }

    this.delegate = delegate;
    this.cachedArray = new CachedArray(this.delegate, type);
  }

  public CachedArraySet(Object[] cachedArray)
  {
    if (cachedArray == null) {
      throw new NullPointerException("cachedArray");
    }

    this.delegate = new HashSet();
    this.cachedArray = new CachedArray(this.delegate, cachedArray);
  }

  public CachedArraySet(Object[] cachedArray, Class type) {
    if (cachedArray == null) {
      throw new NullPointerException("cachedArray");
    }

    if (type == null) {
      throw new NullPointerException("type");
    }

    this.delegate = new HashSet();
    this.cachedArray = new CachedArray(this.delegate, cachedArray, type);
  }

  /**
   * Any elements already in delegate are cleared and replaced by the array's elements on the first
   * read or change.
   */
  public CachedArraySet(Set delegate, Object[] cachedArray) {
    if (delegate == null) {
      throw new NullPointerException("delegate");
    }

    if (cachedArray == null) {
      throw new NullPointerException("cachedArray");
    }

    this.delegate = delegate;
    this.cachedArray = new CachedArray(delegate, cachedArray);
  }

  public CachedArraySet(Set delegate, Object[] cachedArray, Class type) {
    if (delegate == null) {
      throw new NullPointerException("delegate");
    }

    if (cachedArray == null) {
      throw new NullPointerException("cachedArray");
    }

    if (type == null) {
      throw new NullPointerException("type");
    }

    this.delegate = delegate;
    this.cachedArray = new CachedArray(delegate, cachedArray, type);
  }

  /**
   * Takes an existing CachedArray as it is, with no null checks, instead of creating one over
   * delegate.
   */
  CachedArraySet(Set delegate, CachedArray cachedArray)
  {
    this.delegate = delegate;
    this.cachedArray = cachedArray;
  }

  public Class getType() {
    return this.cachedArray.getType();
  }

  public Object[] getCachedArray() {
    return this.cachedArray.getContents();
  }

  /**
   * Only stores the array; the delegate is refilled from it on the next read or change.
   */
  public void setCachedArray(Object[] cachedArray) {
    this.cachedArray.setContents(cachedArray);
  }

  public boolean add(Object o)
  {
    // markChange runs before the add, so a primed array is copied in first and the new element
    // joins those elements.
    this.cachedArray.markChange();
    return this.delegate.add(o);
  }

  public boolean addAll(Collection c) {
    this.cachedArray.markChange();
    return this.delegate.addAll(c);
  }

  public void clear() {
    this.cachedArray.markChange();
    this.delegate.clear();
  }

  public boolean contains(Object o) {
    this.cachedArray.markRead();
    return this.delegate.contains(o);
  }

  public boolean containsAll(Collection c) {
    this.cachedArray.markRead();
    return this.delegate.containsAll(c);
  }

  public boolean equals(Object o) {
    this.cachedArray.markRead();
    return this.delegate.equals(o);
  }

  public int hashCode() {
    this.cachedArray.markRead();
    return this.delegate.hashCode();
  }

  public boolean isEmpty() {
    this.cachedArray.markRead();
    return this.delegate.isEmpty();
  }

  /**
   * The iterator is wrapped so that its remove invalidates the cached array.
   */
  public Iterator iterator() {
    // markRead runs once here, when the iterator is created; hasNext and next then go straight to
    // the delegate's iterator.
    this.cachedArray.markRead();
    final Iterator it = this.delegate.iterator();
    return new Iterator() {
      public boolean hasNext() {
        return it.hasNext();
      }

      public Object next() {
        return it.next();
      }

      public void remove() {
        CachedArraySet.this.cachedArray.markChange();
        it.remove();
      }
    };
  }

  public boolean remove(Object o) {
    this.cachedArray.markChange();
    return this.delegate.remove(o);
  }

  public boolean removeAll(Collection c) {
    this.cachedArray.markChange();
    return this.delegate.removeAll(c);
  }

  public boolean retainAll(Collection c) {
    this.cachedArray.markChange();
    return this.delegate.retainAll(c);
  }

  public int size() {
    this.cachedArray.markRead();
    return this.delegate.size();
  }

  public Object[] toArray() {
    this.cachedArray.markRead();
    return this.delegate.toArray();
  }

  public Object[] toArray(Object[] a) {
    this.cachedArray.markRead();
    return this.delegate.toArray(a);
  }
}
