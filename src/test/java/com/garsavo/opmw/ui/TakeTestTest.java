package com.garsavo.opmw.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TakeTestTest {

    /** Lays the screen out as a device would, so the pager makes and moves its pages. */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static <T extends Fragment> T page(RobustTestActivity test, Class<T> type) {
        layout(test.getWindow().getDecorView());
        for (Fragment f : test.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    private static int serverAttempts() throws Exception {
        return serverItem("testset", 503).getJSONArray("test_info").getJSONObject(0).getInt("attempts");
    }

    /** C9: the practice quiz (unlimited retakes) is answered and finished; the attempt reaches the gateway once and the results page follows. */
    @Test
    public void takeTestSubmitAndSeeResults() throws Exception {
        StartActivity start = signIn("bob", "bob456");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        int before = serverAttempts();

        FullScreenFragmentActivity set = open(start, "cellcast://testset/503/false");
        android.widget.ExpandableListView tests = details(set).getView().findViewById(R.id.list);
        tests.expandGroup(0);
        tests.performItemClick(null, tests.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent details = lastStarted();
        assertNotNull("the test's details open", details);
        FullScreenFragmentActivity screen = Robolectric.buildActivity(FullScreenFragmentActivity.class, details).setup().get();
        TestDetailFragment detail = (TestDetailFragment) details(screen);
        detail.getView().findViewById(R.id.test_button_start_test).performClick();
        Intent run = lastStarted();
        assertEquals(RobustTestActivity.class.getName(), run.getComponent().getClassName());
        final RobustTestActivity test = Robolectric.buildActivity(RobustTestActivity.class, run).setup().get();

        waitFor("the question", () -> page(test, RobustTestFragment.class) != null);
        RobustTestFragment question = page(test, RobustTestFragment.class);
        ListView answers = question.getView().findViewById(R.id.answer_type_2_list);
        answers.performItemClick(null, 1, 1); // row 0 is the question: "The nearest safe exit"
        question.getView().findViewById(R.id.button2).performClick();

        waitFor("the attempt at the gateway", () -> {
            page(test, TestResultsFragment.class); // the pager moves to the results page, which submits the attempt
            try {
                return serverAttempts() > before;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        final TestResultsFragment results = page(test, TestResultsFragment.class);
        waitFor("the score", () -> { // the results page reloads when the sync that sent the attempt ends
            layout(test.getWindow().getDecorView());
            TextView score = results.getView().findViewById(R.id.your_score_value);
            return score != null && score.getText().length() > 0;
        });
        assertEquals("100.0%", ((TextView) results.getView().findViewById(R.id.your_score_value)).getText().toString());
        syncNow(start);
        assertEquals("one attempt per submission", before + 1, serverAttempts());
        assertEquals(before + 1, rec.db.getUserTest(PrefsUtils.getUserId(rec), 603, "testset", 503).getNumOfAttempts());
    }

    /** The home screen's link to a test set with launch set: the set's test opens at once. */
    @Test
    public void testSetLinkOpensItsTest() {
        StartActivity start = signIn("bob", "bob456");
        open(start, "cellcast://testset/503/true");
        Intent next = lastStarted();
        assertNotNull("the test's details open", next);
        assertEquals(603, next.getIntExtra("com.garsavo.opmw.testid", 0));
        FullScreenFragmentActivity screen = Robolectric.buildActivity(FullScreenFragmentActivity.class, next).setup().get();
        assertTrue(String.valueOf(details(screen)), details(screen) instanceof TestDetailFragment);
    }
}
