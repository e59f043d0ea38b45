/*
 * Joins two predicates into one, checking first and then second with Java's short-circuit
 * operators. OR skips second when first passes, and AND skips it when first fails. Chaining nests
 * to the left, so a.or(b).and(c) builds AND(OR(a, b), c).
 */
package predicates;

import androidx.core.util.Predicate;

public final class CombinedPredicate implements Predicate {
    public final Predicate first;
    // 0 combines with OR, any other value with AND.
    public final int kind;
    /**
     * Used as given, like first. Only Predicates.and and Predicates.or check it for null.
     */
    public final Predicate second;

    public CombinedPredicate(Predicate first, Predicate second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Predicate and(Predicate predicate2) {
        int i = this.kind;
        return Predicates.and(this, predicate2);
    }

    /**
     * Either kind returns a kind-4 CallbackDispatcher that inverts this combined result.
     */
    @Override
    public final Predicate negate() {
        switch (this.kind) {
            case 0:
                return Predicates.negate(this);
            default:
                return Predicates.negate(this);
        }
    }

    @Override
    public final Predicate or(Predicate predicate2) {
        int i = this.kind;
        return Predicates.or(this, predicate2);
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return Predicates.testOr(this.first, this.second, obj);
            default:
                return Predicates.testAnd(this.first, this.second, obj);
        }
    }
}
