/*
 * Keeps the private KAP ids open to this process in one static instance, reached through
 * getInstance. Both methods lock that instance. Reads return a new array, and additions keep their
 * order and any duplicates.
 */
package com.landicorp.pinpad;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录本进程可访问的私有KAP
 */
public class KapAccessManager {
    private static final KapAccessManager sInstance = new KapAccessManager();

    private final List<KapId> mKapIds = new ArrayList<KapId>();

    public static KapAccessManager getInstance() {
        return sInstance;
    }

    public synchronized KapId[] getAccessiblePrivateKapIds() {
        return mKapIds.toArray(new KapId[0]);
    }

    public synchronized void addAccessiblePrivateKapId(KapId kapId) {
        mKapIds.add(kapId);
    }
}
