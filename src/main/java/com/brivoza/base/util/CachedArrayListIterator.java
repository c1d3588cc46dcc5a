/*
 * Wraps a list's ListIterator so that add, remove and set call markChange on the list's
 * CachedArray before changing the list, and every move or query calls markRead first. The list and
 * its iterators share one CachedArray, so the cached array is dropped no matter which of them
 * makes the change.
 */
package com.brivoza.base.util;

import java.util.ListIterator;

class CachedArrayListIterator
  implements ListIterator
{
  private ListIterator delegate;
  private CachedArray cachedArray;

  CachedArrayListIterator(ListIterator delegate, CachedArray cachedArray)
  {
    this.cachedArray = cachedArray;
    this.delegate = delegate;
  }

  public void add(Object o) {
    this.cachedArray.markChange();
    this.delegate.add(o);
  }

  public boolean hasNext() {
    this.cachedArray.markRead();
    return this.delegate.hasNext();
  }

  public boolean hasPrevious() {
    this.cachedArray.markRead();
    return this.delegate.hasPrevious();
  }

  public Object next() {
    this.cachedArray.markRead();
    return this.delegate.next();
  }

  public int nextIndex() {
    this.cachedArray.markRead();
    return this.delegate.nextIndex();
  }

  public Object previous() {
    this.cachedArray.markRead();
    return this.delegate.previous();
  }

  public int previousIndex() {
    this.cachedArray.markRead();
    return this.delegate.previousIndex();
  }

  public void remove() {
    this.cachedArray.markChange();
    this.delegate.remove();
  }

  public void set(Object o) {
    this.cachedArray.markChange();
    this.delegate.set(o);
  }
}
