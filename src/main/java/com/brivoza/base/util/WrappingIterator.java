package com.brivoza.base.util;

import java.util.Iterator;
import java.util.List;

/**
 * Provides an Iterator that automatically continues to loop over a List of <code>Objects</code>
 * when it iterates to the end of the List.
 */
public class WrappingIterator
implements Iterator
{
  /**
   * Constructs the loop-de-loop iterator in relation to the given List.
   */
  public WrappingIterator( List listParam )
  {
    // keep a class attribute for list
    this.mList = listParam;
    // iterator over the list, restarted whenever it runs out
    this.mIter = mList.iterator();
  }

  /**
   * Returns <code>true</code> only because the WrappingIterator never terminates.
   **/
  public boolean hasNext()
  {
    // Always true, even for an empty list, where next then throws NoSuchElementException.
    return true;
  }

  /**
   * Returns the next Object in the (repeating) iteration circle.
   */
  public Object next()
  {
    // used the iterator to get the next element
    if( mIter.hasNext() )
    {
      return mIter.next();
    }
	
    // if we're out then reset iterator and return the next element again
    mIter = mList.iterator();
    // Starts again at the head of the list; changing the list outside this iterator makes the next
    // call throw ConcurrentModificationException.
    return mIter.next();    
  }

  public void remove()
  {
    // Acts on the current pass only; right after a wrap it removes the element just returned at
    // the head.
    mIter.remove();
  }

  // Data members
  private List mList = null;
  private Iterator mIter = null;
}
