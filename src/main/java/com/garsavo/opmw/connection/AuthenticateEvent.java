/*
 * Wraps a Bundle of parameters in an event object; the reference is fixed at construction and
 * returned as given.
 */
package com.garsavo.opmw.connection;

import android.os.Bundle;

public final class AuthenticateEvent {
    private final Bundle params;

    public AuthenticateEvent(Bundle params){
        this.params = params;
    }
    
    public final Bundle getParams() {
        return params;
    }
    
}
