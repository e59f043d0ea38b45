/*
 * Holds one test result (id, name, score, attempt number, status code and review flag), set once
 * in the constructor and read through getters.
 */
package com.garsavo.opmw.containers.MyStatus;

public class MyStatusTest {

    private int testId;
    private String testName;
    private double testScore;
    private int testStatus;
    private boolean testReview;
    private int testUserAttemptNumber;

    /**
     * The attempt number comes before the status in this parameter list, unlike the field order,
     * so swapping the two int arguments still compiles.
     */
    public MyStatusTest(int testId, String testName, double testScore, int testUserAttemptNumber, int testStatus,
                        boolean testReview) {
        this.testId = testId;
        this.testName = testName;
        this.testScore = testScore;
        this.testUserAttemptNumber = testUserAttemptNumber;
        this.testStatus = testStatus;
        this.testReview = testReview;
    }

    public int getTestId() {
        return testId;
    }

    public String getTestName() {
        return testName;
    }

    public double getTestScore() {
        return testScore;
    }

    public int getTestStatus() {
        return testStatus;
    }

    public int getTestUserAttemptNumber() {
        return testUserAttemptNumber;
    }

    public boolean isTestReview() {
        return testReview;
    }
}
