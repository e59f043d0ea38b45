/*
 * Filters directory entries by forwarding each directory and name to a static check in
 * CrashlyticsReportPersistence; mode zero uses a, and any other mode uses b.
 */
package app.mellanor;

import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.io.FilenameFilter;

public final class CrashFileFilter implements FilenameFilter {
    public final int mode;

    public CrashFileFilter(int mode) {
        this.mode = mode;
    }

    @Override // java.io.FilenameFilter
    public final boolean accept(File dir, String name) {
        // The mode is final, so one instance applies the same check for its whole life.
        if (this.mode != 0) {
            return CrashlyticsReportPersistence.b(dir, name);
        }
        return CrashlyticsReportPersistence.a(dir, name);
    }
}
