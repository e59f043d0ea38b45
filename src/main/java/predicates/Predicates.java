/*
 * Static factories and test routines behind the predicate classes. The and, or and negate methods
 * build CombinedPredicate or CallbackDispatcher objects, whose test methods call back into
 * testAnd, testOr, testNot and areEqual. The built predicates hold references to their operands
 * and evaluate them only when test is called.
 */
package predicates;

import androidx.core.util.Predicate;
import androidx.core.view.inputmethod.CallbackDispatcher;

import j$.util.Objects;

public abstract class Predicates {
    public static Predicate and(Predicate predicate, Predicate predicate2) {
        Objects.requireNonNull(predicate2);
        return new CombinedPredicate(predicate, predicate2, 1);
    }

    /**
     * A null argument gets a separate predicate object. This means the kind-3 CallbackDispatcher
     * made here always holds a non-null target for areEqual.
     */
    public static Predicate isEqualTo(Object obj) {
        return obj == null ? new androidx.constraintlayout.core.state.b(8) : new CallbackDispatcher(obj, 3);
    }

    public static boolean isNull(Object obj) {
        return Objects.isNull(obj);
    }

    public static Predicate negate(Predicate predicate) {
        // Kind 4 selects the inverting branch of CallbackDispatcher.test.
        return new CallbackDispatcher(predicate, 4);
    }

    /**
     * Unlike negate, this rejects null and lets the predicate choose its own inverse through its
     * negate method.
     */
    public static Predicate not(Predicate predicate) {
        Objects.requireNonNull(predicate);
        return predicate.negate();
    }

    public static Predicate or(Predicate predicate, Predicate predicate2) {
        Objects.requireNonNull(predicate2);
        return new CombinedPredicate(predicate, predicate2, 0);
    }

    /**
     * Throws NullPointerException when obj is null.
     */
    public static boolean areEqual(Object obj, Object obj2) {
        return obj.equals(obj2);
    }

    public static boolean testAnd(Predicate predicate, Predicate predicate2, Object obj) {
        return predicate.test(obj) && predicate2.test(obj);
    }

    public static boolean testNot(Predicate predicate, Object obj) {
        return !predicate.test(obj);
    }

    public static boolean testOr(Predicate predicate, Predicate predicate2, Object obj) {
        return predicate.test(obj) || predicate2.test(obj);
    }
}
