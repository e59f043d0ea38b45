/*
 * Event value pairing the step just completed with an optional Bundle of extras; both are fixed at
 * construction and a null Bundle is not rejected.
 */
package com.garsavo.opmw.containers;

import android.os.Bundle;

public final class NextStepAfterFinishingEvent {

    private final Bundle optionalParams;
    private final int stepJustCompleted;

    public NextStepAfterFinishingEvent(int stepJustCompleted, Bundle optionalParams) {
        this.stepJustCompleted = stepJustCompleted;
        this.optionalParams = optionalParams;
    }

    public final Bundle getOptionalParams() {
        return optionalParams;
    }

    public final int getStepJustCompleted() {
        return stepJustCompleted;
    }
}
