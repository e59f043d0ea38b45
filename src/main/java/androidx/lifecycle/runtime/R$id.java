/*
 * Holds one static integer resource id; the private constructor prevents instances.
 */
package androidx.lifecycle.runtime;

public final class R$id {
    public static int view_tree_lifecycle_owner = 2131297363;

    private R$id() {
    }
}
