/*
 * An Activity that hands its lifecycle events to a PurchaseDelegate. onCreate builds the delegate
 * through DelegateFactory, passing a value read for a fixed key and an ActivityBridge around the
 * shared factory; if no delegate comes back, or its onCreate throws RemoteException, the activity
 * finishes. onActivityResult and onDestroy forward to the delegate only when it exists, then call
 * the superclass. decodeString builds strings from the static byte table, and the static counters
 * are updated along the way.
 */
package com.google.android.gms.ads.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import internal.ActivityBridge;
import internal.DelegateFactory;
import internal.PurchaseDelegate;
import internal.SharedInstances;

public class InAppPurchaseActivity extends Activity
{
  public static final String CLASS_NAME;
  public static final String SIMPLE_CLASS_NAME;
  private static int decodeIndex;
  private static int decodeOffset;
  private static int decodeState;
  private static final byte[] encodedData;
  /**
   * Assigned only in onCreate and may stay null, so every method here checks it before use.
   */
  private PurchaseDelegate delegate;

  static
  {
    CLASS_NAME = null;
    SIMPLE_CLASS_NAME = null;
    encodedData = new byte[] { 8, -48, 27, -24, 14, 0, -61, 59, 10, 2, -6, 7, -5, -53, 53, 15, -8, 16, -1, -4,
        -3, -52, 59, 8, 8, -67, 53, 5, 17, -67, 68, 7, -1, -13, 7, -5, 20, -12, -53, 29, 39,
        -43, 49, 2, -30, 39, -1, -13, 7, -5, 20, -12, -34, 36, 19, -9, 15, -11, 13, 7, 46, 8,
        -7, -6, -66, 80, 3, 7, -82, 72, 11, 5, 7, -20, 19, -12, -66, 81, 1, -41, 49, -11, -2,
        21, -13, -67, 86, -3, -77, 75, 7, -63, 54, 17, 2, -78, 82, 7, -1, -13, 7, -5, 20, -12,
        -67, 79, -10, 15, -11, 8, 0, 15, -54, 39, -43, 49, 2, -30, 39, -1, -13, 7, -5, 20, -12,
        -34, 36, 19, -9, 15, -11, 13, 7, 46, 8, -7, -6, -66, 80, 3, 7, -82, 72, 11, 5, 7, -20,
        19, -12, -66, 81, 1, -40, 35, 16, 3, 0, -1, 12, -87, 86, -3, -77, 75, 7, -63, 54, 17, 2,
        -78, 82, 7, -1, -13, 7, -5, 20, -12, -67, 79, -10, 15, -11, 8, 0, 15, -54, 46, 8, -7,
        -6, -66, 80, 3, 7, -82, 69, 17, -11, -2, 21, -13, -67, 75, 7, -63, 54, 17, 2, -78, 82,
        7, -1, -13, 7, -5, 20, -12, -67, 79, -10, 15, -11, 8, 0, 15, -66, 46, 8, -7, -6, -66,
        80, 3, 7, -82, 72, 11, 5, 7, -20, 19, -12, -66, 81, 1, -43, 36, 19, -9, 15, -11, 13, 7,
        -37, 21, 16, 4, -7, 10, -82, 86, -3, -77, 75, 7, -63, 54, 17, 2, -78, 82, 7, -1, -13, 7,
        -5, 20, -12, -67, 79, -10, 15, -11, 8, 0, 15, -54 };
    decodeOffset = 218;
    decodeIndex = 0;
    decodeState = 1;
  }

  // Decodes a string from the encoded table: each byte is a running delta of the previous one.
  private static String decodeString(short seed, short lengthOffset, int position)
  {
    // A length of zero or less fails here or at the first store, through a negative array size or
    // an out-of-bounds index.
    int length = lengthOffset + 21;
    int index = position + 4;
    byte[] data = encodedData;
    int value = seed * 2 + 67;
    byte[] result = new byte[length];
    int last = length - 1;
    int i = 0;
    while (true)
    {
      result[i] = (byte)value;
      if (i == last)
        return new String(result, 0).intern();
      // The index advances before each read, so the first delta comes from position plus 5.
      index++;
      byte delta = data[index];
      i++;
      // Each next value is the previous one plus the table byte minus 2, and the byte cast above
      // keeps only its low 8 bits.
      value = delta + value - 2;
      int state = decodeState + 123;
      decodeIndex = state % 128;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    try
    {
      if (this.delegate != null)
        this.delegate.onActivityResult(requestCode, resultCode, data);
    }
    catch (RemoteException exception)
    {
      decodeString((byte)encodedData[5], (byte)(-encodedData[79]), (short)(4 + decodeOffset));
      // The superclass still handles the result when the delegate throws.
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    int state = 43 + decodeState;
    decodeIndex = state % 128;
    if (state % 2 == 0);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    DelegateFactory factory = SharedInstances.getFactory();
    // The bridge wraps both the shared factory and this activity, so the delegate can reach the
    // activity through it.
    this.delegate = DelegateFactory.createPurchaseDelegate(this, DelegateFactory.getStringValue(this, "com.google.android.gms.ads.internal.purchase.useClientJar"), new ActivityBridge(factory, this));
    if (this.delegate != null)
    {
      try
      {
        this.delegate.onCreate();
        // Returning here means finish() runs only when the delegate fails or is absent.
        return;
      }
      catch (RemoteException exception)
      {
        decodeString((byte)encodedData[5], (byte)(0x21 | encodedData[5]), (short)((byte)(0x21 | encodedData[5]) | 0x16));
        finish();
        return;
      }
    }
    decodeString((byte)encodedData[5], (byte)encodedData[36], (short)(encodedData[36] | 0xA2));
    // Without a delegate there is nothing to show, so the activity closes at once.
    finish();
  }

  @Override
  protected void onDestroy()
  {
    if (this.delegate != null)
    {
      int state = 61 + decodeIndex;
      decodeState = state % 128;
      if (state % 2 != 0);
      try
      {
        this.delegate.onDestroy();
      }
      catch (RemoteException exception)
      {
        // The exception is caught rather than thrown so that super.onDestroy below still runs,
        // which Android requires of every onDestroy.
        decodeString((byte)encodedData[5], (byte)(-encodedData[52]), (short)(decodeOffset & 0x3A0));
      }
    }
    super.onDestroy();
  }
}
