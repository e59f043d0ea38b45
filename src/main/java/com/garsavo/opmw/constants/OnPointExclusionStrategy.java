/*
 * A Gson exclusion strategy that skips every field carrying GsonExclude and never skips a whole
 * class, so only annotated fields are left out.
 */
package com.garsavo.opmw.constants;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class OnPointExclusionStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        GsonExclude annotation = field
            .getAnnotation(GsonExclude.class);
        if (annotation != null) { return true; }
        return false;
    }
}
