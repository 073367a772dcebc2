/*
 * Lazily loads an XML object's contents through a MapiService. The contents iterator wraps the
 * inherited one in a nested iterator that, once asked for further items, has the service expand
 * the object and continues over the iterator it returns. The shared expanded flag limits this to
 * one expansion per object, across all iterators, and a STAY_LAZY mode prevents it.
 */
package com.solvino.userapp.mapi;

import com.solvino.xml.LazyXmlObject;
import com.solvino.xml.StaticCheckerIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class TwoPartXmlObject
  extends LazyXmlObject
{
  MapiService service;
  boolean expanded = false;
  
  public TwoPartXmlObject(MapiService service) {
    this.service = service;
  }
  
  public Iterator getContentsIterator(int mode) {
    return new TwoPartStaticCheckerIterator(super.getContentsIterator(mode), mode, this, service);
  }
  
  
  
  
  private static class TwoPartStaticCheckerIterator
    extends StaticCheckerIterator
  {
    MapiService service;
    TwoPartXmlObject target;
    boolean stayLazy;
    
    public TwoPartStaticCheckerIterator(Iterator i, int mode, TwoPartXmlObject target, MapiService service) {
      super(i);
      // Tests a bit flag, so a mode that has the STAY_LAZY bit plus other bits still keeps this
      // iterator from expanding.
      stayLazy = ((mode & LazyXmlObject.STAY_LAZY) == LazyXmlObject.STAY_LAZY);
      this.service = service;
      this.target = target;
    }
    
    
    
    // Expands the target through the service only once; returns null if it was already expanded.
    protected Iterator expand() {  
      // The flag is set before the service call, so another iterator over the same object never
      // expands it again.
      if (target.expanded == false) {
        target.expanded = true;
        return service.expandXmlObject(target);
      } else {
        return null;
      }
    }
    
    
    
    protected boolean hasNextStatic() {
      if (stayLazy == true) {  
        return false;
      } else if (target.expanded == true) {  
        return false;
      } else {  
        // expanded was false just above, so expand calls the service here rather than returning
        // null.
        setBaseIterator(expand());
        return getBaseIterator().hasNext();
      }
    }
    
    protected Object nextStatic() {
      if (getBaseIterator().hasNext()) {  
        return getBaseIterator().next();
      } else {  
        if (stayLazy == true || target.expanded == true) {  
          throw new NoSuchElementException();
        } else {  
          // expand here as well, in case next is called without hasNext
          setBaseIterator(expand());
          // The recursion goes at most one level: expanded is now true, so an empty expansion
          // throws NoSuchElementException.
          return nextStatic();
        }
      }
    }
    
    
    
    protected void checkStatic(String tag) {}
  }
}
