/*
 * Builds a lookup table once, when the class initializes. The table turns the ordinal of each
 * OnboardingActivity.OnboardingStep constant into a fixed case number from 1 to 6, so branching on
 * a step does not depend on the order the constants are declared in.
 */
package com.jalvetix.balance.onboarding;

public final class OnboardingStepSwitchMap {
    public static final int[] $SwitchMap$com$jalvetix$balance$onboarding$OnboardingActivity$OnboardingStep;

    static {
        // The array is sized from values().length, so every constant has a slot, and any constant
        // not assigned below keeps the default 0.
        int[] iArr = new int[OnboardingActivity.OnboardingStep.values().length];
        $SwitchMap$com$jalvetix$balance$onboarding$OnboardingActivity$OnboardingStep = iArr;
        iArr[OnboardingActivity.OnboardingStep.GREETING.ordinal()] = 1;
        $SwitchMap$com$jalvetix$balance$onboarding$OnboardingActivity$OnboardingStep[OnboardingActivity.OnboardingStep.ACTIVITY_PERMISSION.ordinal()] = 2;
        $SwitchMap$com$jalvetix$balance$onboarding$OnboardingActivity$OnboardingStep[OnboardingActivity.OnboardingStep.REJECTED_ACTIVITY_PERMISSION.ordinal()] = 3;
        $SwitchMap$com$jalvetix$balance$onboarding$OnboardingActivity$OnboardingStep[OnboardingActivity.OnboardingStep.GOOGLE_FIT.ordinal()] = 4;
        $SwitchMap$com$jalvetix$balance$onboarding$OnboardingActivity$OnboardingStep[OnboardingActivity.OnboardingStep.NO_GOOGLE_FIT.ordinal()] = 5;
        $SwitchMap$com$jalvetix$balance$onboarding$OnboardingActivity$OnboardingStep[OnboardingActivity.OnboardingStep.LAST_STEP.ordinal()] = 6;
    }
}
