/*
 * Supplies ViewPager2 pages for a test: one question page per question id, then a final results
 * page. Each page receives its settings through a Bundle, and the page count comes from the test's
 * question count.
 */
package com.garsavo.opmw.containers;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.garsavo.opmw.ui.RobustTestFragment;
import com.garsavo.opmw.ui.TestResultsFragment;

public class TestPagerAdapter extends FragmentStateAdapter {
    /**
     * The adapter keeps this Test by reference, so page decisions follow the test's current
     * question count.
     */
    private Test   test;
    private String type;
    private int    objectid;
    private int    skillProfileId;

    private static final boolean DBG        = false;                // Debug logging flag
    private static final String  LOG_TAG    = "TestPagerAdapter";

    public TestPagerAdapter(FragmentActivity fa, Test test, String type, int objectId, int skillProfileId)
    {
        super(fa);
        this.test           = test;
        this.type           = type;
        this.objectid       = objectId;
        this.skillProfileId = skillProfileId;
    }

    @Override
    public Fragment createFragment(int position) {
        // Positions below the question count map to questions. With 5 questions, positions 0 to 4
        // build question pages and position 5 builds the results page.
        if (position < test.getNumOfQuestions()) {
            Bundle b        = new Bundle();
            b.putString("com.garsavo.opmw.type", type);
            b.putInt("com.garsavo.opmw.objectid", objectid);
            b.putInt("com.garsavo.opmw.testid", test.getId());
            b.putInt("com.garsavo.opmw.questionindex", position);
            return RobustTestFragment.newInstance(b);
        } else {
            // Last page shows the test results
            Bundle b            = new Bundle();
            b.putString("com.garsavo.opmw.type", type);
            b.putInt("com.garsavo.opmw.objectid", objectid);
            b.putInt("com.garsavo.opmw.testid", test.getId());
            b.putInt("com.garsavo.opmw.skillprofileid", skillProfileId);
            b.putBoolean("embedded", true);
            b.putInt("com.garsavo.opmw.testresultsdisplay", test.getResultsDisplay());
            b.putInt("com.garsavo.opmw.testversionNo", test.getNumOfAttempts());
            b.putString("com.garsavo.opmw.testtype", test.getTestType());
            return TestResultsFragment.newInstance(b);
        }
    }

    @Override
    public int getItemCount() {
        // The count is the number of questions plus one for the results page, whatever
        // resultsDisplay holds; 5 questions give 6 pages.
        int     count = 0;
        try {
            if (test.getResultsDisplay() > 0) {
                count   = test.getNumOfQuestions() + 1;
            } else {
                count   = test.getNumOfQuestions() + 1;
            }
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

}
