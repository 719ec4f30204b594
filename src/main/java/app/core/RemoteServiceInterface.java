/*
 * Binder interface of eight calls, each taking an int followed by two to four strings, some also
 * taking one or two Bundles. Six of the calls return a Bundle and two return an int. Every call
 * declares RemoteException, which a binder proxy throws when the cross-process call fails.
 * Extending IInterface means each implementation must also supply asBinder.
 */
package app.core;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteServiceInterface
  extends IInterface
{
  public abstract Bundle callWithExtras(
    int paramInt,
    String paramString1,
    String paramString2,
    String paramString3,
    String paramString4,
    Bundle paramBundle)
    throws RemoteException;
  
  public abstract Bundle fetchWithOptions(
    int paramInt,
    String paramString1,
    String paramString2,
    String paramString3,
    Bundle paramBundle)
    throws RemoteException;
  
  public abstract Bundle fetchByKey(
    int paramInt,
    String paramString1,
    String paramString2,
    String paramString3)
    throws RemoteException;
  
  public abstract Bundle requestWithOptions(
    int paramInt,
    String paramString1,
    String paramString2,
    Bundle paramBundle)
    throws RemoteException;
  
  public abstract Bundle fetchDetails(
    int paramInt,
    String paramString1,
    String paramString2,
    String paramString3,
    String paramString4)
    throws RemoteException;
  
  /**
   * The only call taking two Bundles.
   */
  public abstract Bundle invokeWithParams(
    int paramInt,
    String paramString1,
    String paramString2,
    Bundle paramBundle1,
    Bundle paramBundle2)
    throws RemoteException;
  
  /**
   * One of the two calls returning an int rather than a Bundle, with no Bundle argument.
   */
  public abstract int queryVersion(
    int paramInt,
    String paramString1,
    String paramString2)
    throws RemoteException;
  
  public abstract int submitWithOptions(
    int paramInt,
    String paramString1,
    String paramString2,
    Bundle paramBundle)
    throws RemoteException;
}
