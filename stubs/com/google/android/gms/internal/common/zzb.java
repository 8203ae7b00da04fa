// Stand-in for Google Play services' internal binder base (com.google.android.gms.internal.common.zzb):
// only what this project calls. A Binder that attaches itself as the local interface of its descriptor.
package com.google.android.gms.internal.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class zzb extends Binder implements IInterface {
    protected zzb(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
