/*
 * Holds five integer values for one test: its id, the number of attempts, a status code, a score
 * and a restart count. The constructor sets all five, and each value has a getter and setter with
 * no checks.
 */
package com.garsavo.opmw.containers;

public final class TestInfo
{
    public final int getAttempts() {
        return this.attempts;
    }

    public final int getRestarts() {
        return this.restarts;
    }

    public final int getSco_status() {
        return this.sco_status;
    }

    public final int getScore() {
        return this.score;
    }

    public final int getTest_id() {
        return this.test_id;
    }

    public final void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public final void setRestarts(int restarts) {
        this.restarts = restarts;
    }

    public final void setSco_status(int sco_status) {
        this.sco_status = sco_status;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final void setTest_id(int test_id) {
        this.test_id = test_id;
    }

    /**
     * The arguments come in the order id, attempts, status, score, restarts, which differs from
     * the getter order. All five are ints, so swapping two of them still compiles.
     */
    public TestInfo(int test_id, int attempts, int sco_status, int score, int restarts)
    {
        this.test_id = test_id;
        this.attempts = attempts;
        this.sco_status = sco_status;
        this.score = score;
        this.restarts = restarts;
    }

    private int test_id;
    private int attempts;
    private int sco_status;
    private int score;
    private int restarts;
}
