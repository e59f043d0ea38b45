/*
 * Tests taking tests. One test runs quiz 503 from its details to the results page, checking the
 * gateway's attempt count before and after. Another checks that a launch link opens test 603.
 * Several tests rewrite question 6012's type in the local database and check what its TestScreen
 * dialog stores. The last checks that the results screen survives a pause and resume. layout and
 * page force a fixed layout so the pager creates its fragments. stored reads answers back from the
 * screen's question list.
 */
package com.garsavo.opmw.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TakeTestTest {

    /** Lays the screen out as a device would, so the pager makes and moves its pages. */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * The screen is laid out first so the pager makes its fragments. The method returns the first
     * fragment of the type that has a view, or null so that waitFor can poll.
     */
    private static <T extends Fragment> T page(RobustTestActivity test, Class<T> type) {
        layout(test.getWindow().getDecorView());
        for (Fragment f : test.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    private static int serverAttempts() throws Exception {
        // The count comes from the gateway's record: the first entry of test_info for test set
        // 503.
        return serverItem("testset", 503).getJSONArray("test_info").getJSONObject(0).getInt("attempts");
    }

    /** The practice quiz (unlimited retakes) is answered and finished; the attempt reaches the gateway once and the results page follows. */
    @Test
    public void takeTestSubmitAndSeeResults() throws Exception {
        StartActivity start = signIn("bob", "bob456");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // The baseline makes the later checks relative, so attempts left by earlier runs don't
        // matter.
        int before = serverAttempts();

        FullScreenFragmentActivity set = open(start, "cellcast://testset/503/false");
        android.widget.ExpandableListView tests = details(set).getView().findViewById(R.id.list);
        // A child has no flat position until its group is expanded.
        tests.expandGroup(0);
        // The packed position of group 0, child 0 becomes a flat list position, so the click lands
        // on the first test of the first group.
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
                // The lambda cannot throw checked exceptions, so a failed read is rethrown
                // unchecked and ends the wait.
                throw new AssertionError(e);
            }
        });
        final TestResultsFragment results = page(test, TestResultsFragment.class);
        waitFor("the score", () -> { // the results page reloads when the sync that sent the attempt ends
            // Layout is repeated on each poll, as page does, so the reloaded results page is laid
            // out before the score is read.
            layout(test.getWindow().getDecorView());
            TextView score = results.getView().findViewById(R.id.your_score_value);
            return score != null && score.getText().length() > 0;
        });
        // The score text is compared exactly, with one decimal place and the percent sign.
        assertEquals("100.0%", ((TextView) results.getView().findViewById(R.id.your_score_value)).getText().toString());
        syncNow(start);
        // The extra sync would push any second submission to the gateway, so the count must be
        // exactly one higher.
        assertEquals("one attempt per submission", before + 1, serverAttempts());
        // The local record for test 603 in set 503 must agree with the gateway.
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

    /** Bob's test 601 (set 501) on the test screen, its question 6012 ("Which of these are fire risks?") made of the given type. */
    private static TestScreen riskQuestionAs(int type) {
        signIn("bob", "bob456");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // The question type is rewritten in the local database before TestScreen is built, so one
        // question can be checked as each type.
        rec.db.database.execSQL("UPDATE question SET question_type=? WHERE question_id=?", new Object[] {type, 6012});
        Intent i = new Intent(rec, TestScreen.class).putExtra("com.garsavo.opmw.id", 501)
                .putExtra("com.garsavo.opmw.type", "testset").putExtra("com.garsavo.opmw.testid", 601);
        return Robolectric.buildActivity(TestScreen.class, i).setup().get();
    }

    /** The question's dialog, shown. */
    private static AlertDialog dialog(TestScreen screen, int questionId) {
        // The dialog list runs parallel to the question list by index. If the id is absent, get
        // throws IndexOutOfBoundsException, so the loop cannot spin forever.
        for (int k = 0; ; k++) {
            if (TestScreen.getQuestionsWithAnswer(screen).get(k).getId() != questionId) continue;
            AlertDialog d = (AlertDialog) TestScreen.getDialogs(screen).get(k);
            // The dialog is shown so that its views and buttons can be found.
            d.show();
            return d;
        }
    }

    /**
     * Returns the question's answer texts in stored order, or an empty list if no question has
     * that id.
     */
    private static ArrayList<String> stored(TestScreen screen, int questionId) {
        ArrayList<String> texts = new ArrayList<>();
        for (Question q : TestScreen.getQuestionsWithAnswer(screen))
            if (q.getId() == questionId) for (Answer a : q.getAnswers()) texts.add(a.getText());
        return texts;
    }

    private static void tick(ListView list, int row) {
        // Without layout the list has no child views, and getChildAt would return null.
        layout(list.getRootView());
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** A multiple-choice question (type 4): a ticked answer is stored, and unticking removes it. */
    @Test
    public void multipleChoiceTickStoresTheAnswer() {
        TestScreen screen = riskQuestionAs(4);
        ListView list = dialog(screen, 6012).findViewById(R.id.answer_type_4_list);
        tick(list, 0);
        tick(list, 1);
        // An ArrayList's toString gives this bracketed, comma-separated form.
        assertEquals("[Blocked exits, Overloaded sockets]", stored(screen, 6012).toString());
        // Ticking row 0 a second time unticks it and removes it from the stored answers.
        tick(list, 0);
        assertEquals("[Overloaded sockets]", stored(screen, 6012).toString());
    }

    /** An expanded multiple-selection question (type 6): a second tick keeps the first. */
    @Test
    public void expandedMultipleSelectionKeepsEachTick() {
        TestScreen screen = riskQuestionAs(6);
        ListView list = dialog(screen, 6012).findViewById(R.id.answer_type_2_list);
        tick(list, 0);
        tick(list, 1);
        assertEquals("[Blocked exits, Overloaded sockets]", stored(screen, 6012).toString());
    }

    /** A date question (type 5): 5 January is stored with month 1. */
    @Test
    public void dateAnswerCountsMonthsFromOne() {
        TestScreen screen = riskQuestionAs(5);
        AlertDialog d = dialog(screen, 6012);
        ((DatePicker) d.findViewById(R.id.answer_type_5_date)).updateDate(2024, 0, 5);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Posted work runs before the stored answer is read.
        ShadowLooper.idleMainLooper();
        assertEquals("[2024-1-5]", stored(screen, 6012).toString());
    }

    /** The results screen paused and resumed (another app in between) lists each answer once. */
    @Test
    public void resultsShownOnceAfterResume() {
        StartActivity start = signIn("bob", "bob456");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // A result for test 601 is recorded with an empty question list and then synced, so the
        // results screen has something to load.
        Updater.updateTestResult(rec.db.getUserTest(PrefsUtils.getUserId(rec), 601, "testset", 501), 501, "testset", new ArrayList<Question>(), rec);
        syncNow(start);
        Intent i = new Intent(rec, TestResultsScreen.class).putExtra("col", true).putExtra("com.garsavo.opmw.type", "testset")
                .putExtra("com.garsavo.opmw.objectid", 501).putExtra("com.garsavo.opmw.testid", 601);
        ActivityController<TestResultsScreen> results = Robolectric.buildActivity(TestResultsScreen.class, i).setup();
        LinearLayout container = results.get().findViewById(R.id.container);
        TextView title = results.get().findViewById(R.id.title);
        waitFor("the results", () -> title.getText().length() > 0);
        int shown = container.getChildCount();
        // Clearing the title means the next wait only passes after a reload that follows the
        // resume.
        title.setText("");
        results.pause().resume();
        waitFor("the results again", () -> title.getText().length() > 0);
        // An equal child count shows that resuming did not add the rows a second time.
        assertEquals(shown, container.getChildCount());
    }
}
