/*
 * Binder interface for a service that takes one request Bundle and returns a reply Bundle.
 */
package com.ralmetia.iap;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBundleService extends IInterface {

    Bundle sendRequest(Bundle bundle) throws RemoteException;
}
