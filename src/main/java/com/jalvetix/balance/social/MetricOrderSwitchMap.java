/*
 * Holds three lookup tables, filled once at class initialization, that turn an EventType ordinal
 * into a case number from 1 to 5. The first two tables number the constants the same way, and the
 * third orders the same five constants differently.
 */
package com.jalvetix.balance.social;

import com.jalvetix.balance.util.EventType;

public final class MetricOrderSwitchMap {
    public static final int[] $SwitchMap$com$jalvetix$balance$util$EventType;
    public static final int[] $SwitchMap$com$jalvetix$balance$util$EventType$;
    public static final int[] $SwitchMap$com$jalvetix$balance$util$EventType$$;

    static {
        // Each table is sized from values().length, so any constant left unassigned keeps 0, which
        // differs from every numbered case.
        int[] iArr = new int[EventType.values().length];
        $SwitchMap$com$jalvetix$balance$util$EventType = iArr;
        iArr[EventType.Screen.ordinal()] = 1;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.Pickups.ordinal()] = 2;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.Active.ordinal()] = 3;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.Movement.ordinal()] = 4;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.MovementSteps.ordinal()] = 5;
        int[] iArr2 = new int[EventType.values().length];
        $SwitchMap$com$jalvetix$balance$util$EventType$ = iArr2;
        iArr2[EventType.Screen.ordinal()] = 1;
        $SwitchMap$com$jalvetix$balance$util$EventType$[EventType.Pickups.ordinal()] = 2;
        $SwitchMap$com$jalvetix$balance$util$EventType$[EventType.Active.ordinal()] = 3;
        $SwitchMap$com$jalvetix$balance$util$EventType$[EventType.Movement.ordinal()] = 4;
        $SwitchMap$com$jalvetix$balance$util$EventType$[EventType.MovementSteps.ordinal()] = 5;
        // In this third table Pickups moves last and maps to 5 rather than 2, while Active,
        // Movement and MovementSteps shift to 2, 3 and 4.
        int[] iArr3 = new int[EventType.values().length];
        $SwitchMap$com$jalvetix$balance$util$EventType$$ = iArr3;
        iArr3[EventType.Screen.ordinal()] = 1;
        $SwitchMap$com$jalvetix$balance$util$EventType$$[EventType.Active.ordinal()] = 2;
        $SwitchMap$com$jalvetix$balance$util$EventType$$[EventType.Movement.ordinal()] = 3;
        $SwitchMap$com$jalvetix$balance$util$EventType$$[EventType.MovementSteps.ordinal()] = 4;
        $SwitchMap$com$jalvetix$balance$util$EventType$$[EventType.Pickups.ordinal()] = 5;
    }
}
