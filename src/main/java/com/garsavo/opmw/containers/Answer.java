/*
 * Holds one answer choice: its id, whether it is correct, its text, a comment, its points and
 * whether the user selected it. Equality and the hash code use only the id, while compareTo also
 * looks at correctness, text and points, so two equal answers can compare as non-zero. The object
 * travels through Android Parcels: writeToParcel puts every field into a Bundle under fixed keys,
 * and CREATOR reads them back under the same keys.
 */
package com.garsavo.opmw.containers;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Answer implements Comparable<Answer>, Parcelable {
    private int id;
    private boolean correct;
    private String text;
    private String comment_text;
    private int points;
    private boolean userSelectedThisAnswer;

    /**
     * The parameters map in order to id, correctness, text, comment text, points and selection.
     */
    public Answer(int i, boolean b, String t, String ct, int p, boolean uSTAInit) {
        this.id = i;
        this.correct = b;
        this.text = t;
        this.comment_text = ct;
        this.setPoints(p);
        this.userSelectedThisAnswer = uSTAInit;
    }

    @Override
    public boolean equals(Object object) {
        // Only the id counts, so answers that differ in text, points or selection are still equal.
        return object instanceof Answer && ((Answer) object).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, which keeps the hash code consistent with equals.
        return this.getId();
    }

    public String getCommentText() {
        return this.comment_text;
    }

    public int getId() {
        return this.id;
    }

    public int getPoints() {
        return this.points;
    }

    public String getText() {
        return this.text;
    }

    public boolean hasUserSelectedThisAnswer() {
        return this.userSelectedThisAnswer;
    }

    public boolean isCorrectAnswer() {
        return this.correct;
    }

    public void setCommentText(String s) {
        this.comment_text = s;
    }

    public void setCorrectAnswer(boolean b) {
        this.correct = b;
    }

    public void setId(int i) {
        this.id = i;
    }

    public void setPoints(int p) {
        this.points = p;
    }

    public void setText(String s) {
        this.text = s;
    }

    public void setUserSelectedThisAnswer(boolean b) {
        this.userSelectedThisAnswer = b;
    }

    public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
        public Answer createFromParcel(Parcel in) {
            // These keys must match the ones written in writeToParcel. A missing int key reads as
            // 0, a missing boolean as false and a missing string as null.
            Bundle bundle = in.readBundle();
            return new Answer(
                    bundle.getInt("id"),
                    bundle.getBoolean("correctAnswer"),
                    bundle.getString("text"),
                    bundle.getString("comment_text"),
                    bundle.getInt("points"),
                    bundle.getBoolean("userAnswered")
            );
        }

        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // The Bundle keys are the contract with CREATOR. "correctAnswer" and "userAnswered" differ
        // from the field names, so renaming a field does not change what is written.
        bundle.putInt("id", id);
        bundle.putBoolean("correctAnswer", correct);
        bundle.putInt("points", points);
        bundle.putString("text", text);
        bundle.putString("comment_text", comment_text);
        bundle.putBoolean("userAnswered", userSelectedThisAnswer);
        dest.writeBundle(bundle);
    }

    @Override
    public int compareTo(Answer other) {
        // Returns 0 only when id, correctness, text and points all match. Comment text and
        // selection are ignored; otherwise answers are ordered by id, correctness, text, points.
        int c = Integer.compare(this.getId(), other.getId());
        if (c == 0) c = Boolean.compare(this.isCorrectAnswer(), other.isCorrectAnswer());
        if (c == 0 && !other.getText().equals(this.getText()))
            c = this.getText() == null ? -1 : this.getText().compareTo(other.getText());
        if (c == 0) c = Integer.compare(this.getPoints(), other.getPoints());
        return c;
    }

}
