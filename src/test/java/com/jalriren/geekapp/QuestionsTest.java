/*
 * Exercises the Ask Alien screens against the GeekServer that AppTestCase starts: the question
 * list in drawer section 4, the question form, the answered and pending tabs, and how they fail
 * when the server is down or answers with an HTML error page. Each test starts signed in, with a
 * paid-question set that holds only "2". The first test shows that the question with id 2 opens
 * its answer while id 1 opens the pay screen.
 */
package com.jalriren.geekapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;
import com.jalriren.geekapp.ejb.beans.QuestionsDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class QuestionsTest extends AppTestCase {
    /**
     * The sample question texts in list order; the tabs show Q1 and Q2 as answered and Q3 as
     * pending.
     */
    private static final String Q1 = "How do I find which program is using my disk?";
    private static final String Q2 = "Is it safe to delete the temporary files folder?";
    private static final String Q3 = "Why does my laptop fan run all the time?";

    @Before
    public void signIn() {
        // commit writes synchronously, so the prefs are in place before any activity reads them.
        prefs(PrefGroup.AUTH).edit().putString(PrefKey.USER_UUID.getKey(), "0f8a2c1e-5b7d-4e3a-9c6f-2d1b8e4a7c05")
                .putStringSet(PrefKey.PAID_QUESTION_ID.getKey(), Collections.singleton("2")).commit();
    }

    @Test
    public void askAlienListsTheUsersQuestionsAndOpensTheAnswerOrThePayScreen() throws Exception {
        MainActivity main = startMain();
        // Position 4 is the Ask Alien row; openSection waits for the section's load before its
        // list is read.
        ListView list = (ListView) openSection(main, 4).getView().findViewById(R.id.list);
        assertEquals(Arrays.asList(Q1, Q2, Q3), questions(list));

        main.findViewById(R.id.askAlienBtn).performClick();
        assertEquals(QuestionFormActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Position 2 holds the pending question, and tapping it starts nothing.
        list.performItemClick(null, 2, 2);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Position 1 is the paid question, so the list starts its answer screen, which is then
        // built from that intent.
        list.performItemClick(null, 1, 1);
        Activity answer = Robolectric.buildActivity(AnswerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) answer.findViewById(R.id.answerTV)).getText().toString().startsWith("Yes, once the programs"));

        // Position 0 is answered but not paid, so the pay screen opens instead.
        list.performItemClick(null, 0, 0);
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertPayIntent(pay, 1L, Q1, "answer_unlock_1");
        Activity exp = Robolectric.buildActivity(QuestionTabContentAnsweredActivityExp.class, pay).setup().get();
        exp.findViewById(R.id.buyAnswerBtn).performClick();
        settle();
        // With no billing service bound in this test the purchase fails, and the paid set keeps
        // only "2".
        assertEquals("Purchase Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton("2"), prefs(PrefGroup.AUTH).getStringSet(PrefKey.PAID_QUESTION_ID.getKey(), null));
    }

    @Test
    public void questionFormRefusesAnEmptyQuestionAndPostsATypedOneAsPending() throws Exception {
        Activity form = Robolectric.buildActivity(QuestionFormActivity.class).setup().get();
        EditText field = (EditText) form.findViewById(R.id.questionET);
        // Whitespace alone counts as empty, so the form refuses it and stays open.
        field.setText("   ");
        form.findViewById(R.id.submitQuestionBtn).performClick();
        settle();
        assertEquals("Please type your question", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        field.setText("Can I reuse an old router as a switch?");
        form.findViewById(R.id.submitQuestionBtn).performClick();
        settle();
        assertTrue(form.isFinishing());

        // The pending tab lists only pending questions: the sample's one and the new one.
        Activity pending = Robolectric.buildActivity(QuestionTabContentPendingActivity.class).setup().get();
        settle();
        assertEquals(Arrays.asList(Q3, "Can I reuse an old router as a switch?"),
                questions((ListView) pending.findViewById(R.id.list)));
    }

    @Test
    public void answeredTabListsOnlyAnsweredQuestionsAndOpensThePayScreen() throws Exception {
        Activity answered = Robolectric.buildActivity(QuestionTabContentAnsweredActivity.class).setup().get();
        settle();
        ListView list = (ListView) answered.findViewById(R.id.list);
        assertEquals(Arrays.asList(Q1, Q2), questions(list));
        list.performItemClick(null, 1, 1);
        assertPayIntent(shadowOf(answered).getNextStartedActivity(), 2L, Q2, "answer_unlock_2");
    }

    @Test
    public void questionListWithoutServerShowsTheCommonError() throws Exception {
        MainActivity main = startMain();
        // The server is stopped after startMain, so home loads but the question list request
        // fails.
        server.stop();
        ListView list = (ListView) openSection(main, 4).getView().findViewById(R.id.list);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
        // The failed load leaves an adapter with no items rather than no adapter.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void questionScreensShowTheCommonErrorOnAnErrorPage() throws Exception {
        // From here on every request gets HTTP 500 with an HTML body, which each screen must treat
        // as an error.
        serveErrorPage();
        String error = RuntimeEnvironment.getApplication().getString(R.string.common_error);
        for (Class<? extends Activity> tab : Arrays.asList(QuestionTabContentAnsweredActivity.class, QuestionTabContentPendingActivity.class)) {
            // The toast record is reset for each tab, so the assertion sees that tab's toast and
            // not the previous one's.
            ShadowToast.reset();
            Robolectric.buildActivity(tab).setup();
            settle();
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        }
        Activity form = Robolectric.buildActivity(QuestionFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.questionET)).setText(Q1);
        form.findViewById(R.id.submitQuestionBtn).performClick();
        settle();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // A failed post leaves the form open.
        assertFalse(form.isFinishing());
    }

    /**
     * Casts each adapter item to QuestionsDTO, so a list holding any other type fails with
     * ClassCastException.
     */
    private static List<String> questions(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((QuestionsDTO) list.getAdapter().getItem(i)).getQuestion());
        }
        return texts;
    }

    /**
     * Every pay intent must carry the price "0.99"; only the id, the question and the SKU differ,
     * and the SKU ends in the question id.
     */
    private static void assertPayIntent(Intent pay, long id, String question, String sku) {
        assertEquals(QuestionTabContentAnsweredActivityExp.class.getName(), pay.getComponent().getClassName());
        assertEquals(id, pay.getLongExtra("questionId", 0));
        assertEquals(question, pay.getStringExtra("question"));
        assertEquals("0.99", pay.getStringExtra("amount"));
        assertEquals(sku, pay.getStringExtra("sku"));
    }
}
