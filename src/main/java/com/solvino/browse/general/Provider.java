/*
 * Base for session-bound services with one static registry of live instances: addProvider records
 * a provider and returns it, removeProvider drops one, and quitAll calls quit on every registered
 * provider and then empties the registry.
 */
package com.solvino.browse.general;

import com.solvino.server.Session;

import java.util.Iterator;
import java.util.Vector;

public abstract class Provider {

  public Provider(Session session) {
    super();  
    this.session=session;
  }

  public Session session = null;

  protected static Vector providers = new Vector();
  public static synchronized Provider addProvider(Provider p) {
    providers.add(p);
    return p;
  }
  public static synchronized void quitAll() {
    // Iterating a copy lets a provider's quit call removeProvider without disturbing this loop.
    Vector providers2 = (Vector) providers.clone();
    Iterator pi = providers2.iterator();
    while (pi.hasNext()) { // quit every registered provider
      Provider provider =(Provider) pi.next();
      provider.quit();
    }    
    providers.clear();
  }
  public abstract void quit();
  public static void removeProvider(Provider p) {
    providers.remove(p);
  }

} // end of class Provider
