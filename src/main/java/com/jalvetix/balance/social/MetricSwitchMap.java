/*
 * Maps each EventType ordinal to a case number once at class initialization: Screen 1, Pickups 2,
 * Movement 3, Active 4, MovementSteps 5, with Movement ahead of Active; any unlisted constant
 * stays 0.
 */
package com.jalvetix.balance.social;

import com.jalvetix.balance.util.EventType;

public final class MetricSwitchMap {
    public static final int[] $SwitchMap$com$jalvetix$balance$util$EventType;

    static {
        int[] iArr = new int[EventType.values().length];
        $SwitchMap$com$jalvetix$balance$util$EventType = iArr;
        iArr[EventType.Screen.ordinal()] = 1;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.Pickups.ordinal()] = 2;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.Movement.ordinal()] = 3;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.Active.ordinal()] = 4;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.MovementSteps.ordinal()] = 5;
    }
}
