/*
 * Fills, in one class initializer, lookup tables from enum ordinal to case number for Visibility
 * and EventType. Each table is sized from its enum's values().length, so every constant has a
 * slot, and any constant not assigned keeps the default 0.
 */
package com.jalvetix.balance.social;

import com.jalvetix.balance.social.dto.Visibility;
import com.jalvetix.balance.util.EventType;

public final class SocialEnumSwitchMaps {
    public static final int[] $SwitchMap$com$jalvetix$balance$social$dto$Visibility;
    public static final int[] $SwitchMap$com$jalvetix$balance$util$EventType;
    public static final int[] $SwitchMap$com$jalvetix$balance$util$EventType$;
    public static final int[] $SwitchMap$com$jalvetix$balance$util$EventType$$;

    static {
        // Visibility gets two cases: VISIBILITY_TRANSPARENT is 1 and VISIBILITY_INCOGNITO is 2.
        int[] iArr = new int[Visibility.values().length];
        $SwitchMap$com$jalvetix$balance$social$dto$Visibility = iArr;
        iArr[Visibility.VISIBILITY_TRANSPARENT.ordinal()] = 1;
        $SwitchMap$com$jalvetix$balance$social$dto$Visibility[Visibility.VISIBILITY_INCOGNITO.ordinal()] = 2;
        // The first two EventType tables number the constants identically, from Screen 1 through
        // MovementSteps 5, with Pickups second.
        int[] iArr2 = new int[EventType.values().length];
        $SwitchMap$com$jalvetix$balance$util$EventType = iArr2;
        iArr2[EventType.Screen.ordinal()] = 1;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.Pickups.ordinal()] = 2;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.Active.ordinal()] = 3;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.Movement.ordinal()] = 4;
        $SwitchMap$com$jalvetix$balance$util$EventType[EventType.MovementSteps.ordinal()] = 5;
        int[] iArr3 = new int[EventType.values().length];
        $SwitchMap$com$jalvetix$balance$util$EventType$ = iArr3;
        iArr3[EventType.Screen.ordinal()] = 1;
        $SwitchMap$com$jalvetix$balance$util$EventType$[EventType.Pickups.ordinal()] = 2;
        $SwitchMap$com$jalvetix$balance$util$EventType$[EventType.Active.ordinal()] = 3;
        $SwitchMap$com$jalvetix$balance$util$EventType$[EventType.Movement.ordinal()] = 4;
        $SwitchMap$com$jalvetix$balance$util$EventType$[EventType.MovementSteps.ordinal()] = 5;
        // The third EventType table puts Pickups last, so Pickups reads 5 here but 2 in the other
        // two tables, and Active becomes 2.
        int[] iArr4 = new int[EventType.values().length];
        $SwitchMap$com$jalvetix$balance$util$EventType$$ = iArr4;
        iArr4[EventType.Screen.ordinal()] = 1;
        $SwitchMap$com$jalvetix$balance$util$EventType$$[EventType.Active.ordinal()] = 2;
        $SwitchMap$com$jalvetix$balance$util$EventType$$[EventType.Movement.ordinal()] = 3;
        $SwitchMap$com$jalvetix$balance$util$EventType$$[EventType.MovementSteps.ordinal()] = 4;
        $SwitchMap$com$jalvetix$balance$util$EventType$$[EventType.Pickups.ordinal()] = 5;
    }
}
