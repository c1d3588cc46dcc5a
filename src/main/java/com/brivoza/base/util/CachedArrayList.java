/*
 * Implements List over a delegate list, a LinkedList by default, while keeping an array snapshot
 * of its elements in a CachedArray. Every method that changes the list calls markChange before
 * touching the delegate, and every read calls markRead first, so a primed array is copied into the
 * delegate before either happens. getCachedArray returns the same array until the next change, and
 * setCachedArray makes a new array the current contents. Iterators are wrapped so that their
 * changes also go through the CachedArray.
 */
package com.brivoza.base.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class CachedArrayList
  implements List
{
  private List delegate;
  private CachedArray cachedArray;

  public CachedArrayList()
  {
    this.delegate = new LinkedList();
    this.cachedArray = new CachedArray(this.delegate);
  }

  /**
   * Each public constructor that takes arguments rejects a null argument with a
   * NullPointerException that names the parameter.
   */
  public CachedArrayList(Class type) {
    if (type == null) {
      throw new NullPointerException("type");
    }

    this.delegate = new LinkedList();
    this.cachedArray = new CachedArray(this.delegate, type);
  }

  public CachedArrayList(List delegate) {
    if (delegate == null) {
      throw new NullPointerException("delegate");
    }

    this.delegate = delegate;
    this.cachedArray = new CachedArray(delegate);
  }

  public CachedArrayList(List delegate, Class type) {
    if (delegate == null) {
      throw new NullPointerException("delegate");
    }

    if (type == null) {
      throw new NullPointerException("type");
    }

    this.delegate = delegate;
    this.cachedArray = new CachedArray(delegate, type);
  }

  /**
   * The array becomes the current contents, and the empty LinkedList is filled only on first
   * access; e.g. size() on a two-element array copies both elements and returns 2.
   */
  public CachedArrayList(Object[] cachedArray)
  {
    if (cachedArray == null) {
      throw new NullPointerException("cachedArray");
    }

    this.delegate = new LinkedList();
    this.cachedArray = new CachedArray(this.delegate, cachedArray);
  }

  public CachedArrayList(Object[] cachedArray, Class type) {
    if (cachedArray == null) {
      throw new NullPointerException("cachedArray");
    }

    if (type == null) {
      throw new NullPointerException("type");
    }

    this.delegate = new LinkedList();
    this.cachedArray = new CachedArray(this.delegate, cachedArray, type);
  }

  /**
   * Any elements already in delegate are cleared and replaced by the array's elements on the first
   * read or change.
   */
  public CachedArrayList(List delegate, Object[] cachedArray) {
    if (delegate == null) {
      throw new NullPointerException("delegate");
    }

    if (cachedArray == null) {
      throw new NullPointerException("cachedArray");
    }

    this.delegate = delegate;
    this.cachedArray = new CachedArray(delegate, cachedArray);
  }

  public CachedArrayList(List delegate, Object[] cachedArray, Class type) {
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

  public Class getType() {
    return this.cachedArray.getType();
  }

  /**
   * The array is rebuilt from the delegate only after a change; otherwise the stored array itself
   * is returned, including one given to a constructor or to setCachedArray.
   */
  public Object[] getCachedArray() {
    return this.cachedArray.getContents();
  }

  /**
   * The delegate is not touched here; it is overwritten with the array's elements on the next read
   * or change.
   */
  public void setCachedArray(Object[] cachedArray) {
    this.cachedArray.setContents(cachedArray);
  }

  public void add(int index, Object element)
  {
    // markChange must come first: it copies a primed array into the delegate so that the insert
    // applies to the current elements, and then it drops the array.
    this.cachedArray.markChange();
    this.delegate.add(index, element);
  }

  public boolean add(Object o) {
    this.cachedArray.markChange();
    return this.delegate.add(o);
  }

  public boolean addAll(Collection c) {
    this.cachedArray.markChange();
    return this.delegate.addAll(c);
  }

  public boolean addAll(int index, Collection c)
  {
    this.cachedArray.markChange();
    return this.delegate.addAll(index, c);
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

  public Object get(int index) {
    this.cachedArray.markRead();
    return this.delegate.get(index);
  }

  public int hashCode() {
    this.cachedArray.markRead();
    return this.delegate.hashCode();
  }

  public int indexOf(Object o) {
    this.cachedArray.markRead();
    return this.delegate.indexOf(o);
  }

  public boolean isEmpty() {
    this.cachedArray.markRead();
    return this.delegate.isEmpty();
  }

  /**
   * The iterator is wrapped so that its remove also invalidates the cached array.
   */
  public Iterator iterator() {
    this.cachedArray.markRead();
    return new CachedArrayListIterator(this.delegate.listIterator(), this.cachedArray);
  }

  public int lastIndexOf(Object o) {
    this.cachedArray.markRead();
    return this.delegate.lastIndexOf(o);
  }

  public ListIterator listIterator() {
    this.cachedArray.markRead();

    return new CachedArrayListIterator(this.delegate.listIterator(), this.cachedArray);
  }

  public ListIterator listIterator(int index)
  {
    this.cachedArray.markRead();

    return new CachedArrayListIterator(this.delegate.listIterator(index), this.cachedArray);
  }

  public Object remove(int index)
  {
    this.cachedArray.markChange();
    return this.delegate.remove(index);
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

  public Object set(int index, Object element)
  {
    this.cachedArray.markChange();
    return this.delegate.set(index, element);
  }

  public int size() {
    this.cachedArray.markRead();
    return this.delegate.size();
  }

  public List subList(int fromIndex, int toIndex)
  {
    this.cachedArray.markRead();
    // The returned view belongs to the delegate, so changes made through it do not pass through
    // markChange.
    return this.delegate.subList(fromIndex, toIndex);
  }

  /**
   * Builds a new array from the delegate on each call, unlike getCachedArray.
   */
  public Object[] toArray() {
    this.cachedArray.markRead();
    return this.delegate.toArray();
  }

  public Object[] toArray(Object[] a) {
    this.cachedArray.markRead();
    return this.delegate.toArray(a);
  }
}
