/*
 * Supplies the current user's questions and reports when dialogs are shown or dismissed.
 */
package com.garsavo.opmw.containers;

import java.util.ArrayList;

public interface TestResponseListener {

    ArrayList<Question> getCurrentUserQuestions();
    void onDismissDialog(int dlgId);
    void onShowDialog(int dlgId);
}
