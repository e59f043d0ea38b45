/*
 * Accepts a User only if getToken() returns a non-empty string; a null user or a null token throws
 * NullPointerException.
 */
package com.garsavo.opmw.ui;

import com.garsavo.opmw.containers.User;

import java.util.function.Predicate;

// the same test as UserListFragment.hasToken(User)
public final class UserPredicate implements Predicate {
    @Override
    public final boolean test(Object user) {
        return !((User) user).getToken().isEmpty();
    }
}
