package com.tallalix.updateself.update;

import android.os.RemoteException;

/**
 * Download progress callbacks from HttpManager, in the form of an AIDL interface; used in-process.
 */
public interface IProgressObserver {

    void update(int current, int total) throws RemoteException;

    void finished(int result) throws RemoteException;

    public static abstract class Stub implements IProgressObserver {
    }
}
