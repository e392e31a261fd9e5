/*
 * Holds the shared thread pools and the fixed ad id arrays that App passes to AdManager.init at
 * startup. Every member is static, so all callers share the same executor, scheduler and arrays.
 */
package com.dalritro.play;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AdIds {


    /**
     * A cached pool creates threads as needed and reuses idle ones. App.reportAppInfo runs its
     * background report here, and the field is not final, so it can be reassigned.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Keeps five core threads for delayed or periodic work.
     */
    public static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

    public static final String[] fbIdsPrimary = new String[]{
           "YOUR_FB_PLACEMENT_ID_1","YOUR_FB_PLACEMENT_ID_2","YOUR_FB_PLACEMENT_ID_3"
    };

    public static final String[] fbIdsBackup = new String[]{
            "YOUR_FB_PLACEMENT_ID_1","YOUR_FB_PLACEMENT_ID_2","YOUR_FB_PLACEMENT_ID_3"
    };
    public static final String[] fbIdsSingle = new String[]{
            "YOUR_FB_PLACEMENT_ID_4"
    };

    public static final String[] fbIdsPair = new String[]{
            "YOUR_FB_PLACEMENT_ID_5","YOUR_FB_PLACEMENT_ID_6"
    };


    public static final String[] fbIdsPairAlt = new String[]{
            "YOUR_FB_PLACEMENT_ID_5","YOUR_FB_PLACEMENT_ID_6"
    };

    public static final String[] admobIds = new String[]{
            "YOUR_ADMOB_UNIT_ID_1",
            "YOUR_ADMOB_UNIT_ID_2",
            "YOUR_ADMOB_UNIT_ID_3",
            "YOUR_ADMOB_UNIT_ID_4",
    };

    public static final String[] admobIdsAlt = new String[]{
            "YOUR_ADMOB_UNIT_ID_5",
            "YOUR_ADMOB_UNIT_ID_6",
    };

}
