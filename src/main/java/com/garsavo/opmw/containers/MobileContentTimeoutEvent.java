/*
 * Carries a Bundle of parameters with a timeout event; the reference is fixed at construction and
 * returned as given.
 */
package com.garsavo.opmw.containers;

import android.os.Bundle;

public final class MobileContentTimeoutEvent {

    private final Bundle params;

    public MobileContentTimeoutEvent(Bundle params) {
        this.params = params;
    }

    public final Bundle getParams() {
        return params;
    }
}
