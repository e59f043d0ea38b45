/*
 * Orders crash files by handing both arguments to one of two static comparisons in
 * CrashlyticsReportPersistence, chosen by the mode fixed at construction: zero selects d, any
 * other value selects c.
 */
package app.mellanor;

import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.util.Comparator;

public final class CrashFileComparator implements Comparator {
    public final int mode;

    public CrashFileComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        if (this.mode != 0) {
            // The raw Comparator casts both arguments to File, so comparing any other type throws
            // ClassCastException.
            return CrashlyticsReportPersistence.c((File) obj, (File) obj2);
        }
        return CrashlyticsReportPersistence.d((File) obj, (File) obj2);
    }
}
