/*
 * Holds one quiz question: its id, type and text, an answers list, the user's response state,
 * remediation texts for right and wrong answers, an asset id, a comment tag and a params map.
 * compareTo and equals apply the same matching rules. As a Parcelable it packs every field except
 * params into one Bundle, and CREATOR rebuilds it through the full constructor.
 */
package com.garsavo.opmw.containers;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Question implements Comparable<Question>, Parcelable {

	private int id; //	question ID, used for identifying user's answer
	private int type;
	private String text;
	private boolean graded; //if we are going to grade this question
	private boolean userAnswered;
	private int asset_id;
	private String comment_tag;
	
	private boolean userCorrect; 
	private String userText;
	
	private String remediation_correct;
	private String remediation_wrong;
	
	private ArrayList<Answer> answers;
	/**
	 * Not written to the parcel, so a question read back from a Parcel has an empty map.
	 */
	private Map<String, String> params;
	
	/**
	 * Leaves graded, userAnswered and userCorrect false and userText null. A null answers list
	 * becomes an empty list, so getNumOfAnswers returns 0 instead of throwing.
	 */
	public Question(int id, int type, String text, int assetId, String remediationCorrect, 
			String remediationWrong, String commentTag, ArrayList<Answer> answers, Map<String, String> params) {
		this.id = id;
		this.type = type;
		this.text = text;
		this.answers = answers;
		this.remediation_correct = remediationCorrect;
		this.params = params;
		this.setRemediationWrong(remediationWrong);
		this.setCommentTag(commentTag);
		this.setAssetId(assetId);
		
		if (answers == null) {
			this.answers = new ArrayList<Answer>();
		}
	}
	
	/**
	 * Also takes the saved user state; CREATOR uses this constructor. Null answers are replaced
	 * the same way.
	 */
	public Question(int id, int type, String text, boolean graded, boolean userAnswered, String userText, 
			boolean userCorrect, String remediationCorrect, String remediationWrong, String commentTag, 
			int assetId, ArrayList<Answer> answers, Map<String, String> params) {
		this.id = id;
		this.type = type;
		this.text = text;
		this.graded = graded;
		this.userAnswered = userAnswered;
		this.userText = userText;
		this.userCorrect = userCorrect;
		this.remediation_correct = remediationCorrect;
		this.params = params;
		this.setRemediationWrong(remediationWrong);
		this.setCommentTag(commentTag);
		this.setAssetId(assetId);
		
		this.answers = answers;
		
		if (answers == null) {
			this.answers = new ArrayList<Answer>();
		}
	}
	
	/**
	 * Returns only 0 or -1, so this is a match test rather than an ordering. The loop indexes this
	 * question by the other's answer count, so an other with more answers than this one does not
	 * match. A pair only differs if both id and text differ, so ids 5 and 7 with equal text still
	 * match.
	 */
	@Override
	public int compareTo(Question other){
		
		if (other.getId() != getId())
			return -1;
		
		if (other.getType() != getType())
			return -1;
		
		if (!other.getText().equals(getText()))
			return -1;
		
		int answerLength = other.getNumOfAnswers();
		if (answerLength > getNumOfAnswers())
			return -1;
		
		// Answers are paired by index, so the same answers in another order usually fail:
		// [(1,A),(2,B)] against [(2,B),(1,A)] differs at index 0 in both id and text.
		for (int i = 0; i < answerLength; i++){
			Answer a = other.getAnswer(i);
			if (a.getId() != getAnswer(i).getId())
				if (!a.getText().equals(getAnswer(i).getText()))
					return -1;
		}
				
		return 0;
	}
	
	
	/**
	 * Uses the same matching rules as compareTo, including the answer-count rule. Null text
	 * throws.
	 */
	@Override
	public boolean equals(Object o) {
		
		if(o instanceof Question) {
			Question q = (Question)o;
			
			if (q.getId() != getId())
				return false;
			
			if (q.getType() != getType())
				return false;
			
			if (!q.getText().equals(getText()))
				return false;
			
			int answerLength = q.getNumOfAnswers();
			if (answerLength > getNumOfAnswers())
				return false;
			
			for (int i = 0; i < answerLength; i++){
				Answer a = q.getAnswer(i);
				if (a.getId() != getAnswer(i).getId())
					if (!a.getText().equals(getAnswer(i).getText()))
						return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	
	public Answer getAnswer(int index) {
		return answers.get(index);
	}
	
	/**
	 * Returns the held list itself, so changes made by the caller change this question.
	 */
	public ArrayList<Answer> getAnswers() {
		return this.answers;
	}
	
	public int getAssetId(){
		return asset_id;
	}
	
	public String getCommentTag(){
		return comment_tag;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Throws if setAnswers was given null, since only the constructors replace a null list.
	 */
	public int getNumOfAnswers() {
		return answers.size();
	}
	
	public Map<String, String> getParams() {
		return params;
	}
	
	public String getRemediation() {
		return remediation_correct;
	}
	
	public String getRemediationWrong(){
		return remediation_wrong;
	}
	
	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}
	
	public String getUserText() {
		return userText;
	}
	
	public boolean hasUserAnswered() {
		return userAnswered;
	}
	
	public boolean isGraded() {
		return graded;
	}
	
	public boolean isUserCorrect() {
		return userCorrect;
	}
	
	public void setAnswers(ArrayList<Answer> answers) {
		this.answers = answers;
	}
	
	public void setAssetId(int assetId){
		this.asset_id = assetId;
	}
	
	public void setCommentTag(String commentTag){
		this.comment_tag = commentTag;
	}
	
	public void setGraded(boolean graded) {
		this.graded = graded;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setParams(Map<String,String> params) {
		this.params = params;
	}
	
	public void setRemediation(String remediation) {
		this.remediation_correct = remediation;
	}
	
	public void setRemediationWrong(String remediationWrong){
		this.remediation_wrong = remediationWrong;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setUserAnswered(boolean userAnswered) {
		this.userAnswered = userAnswered;
	}
	
	public void setUserCorrect(boolean userCorrect) {
		this.userCorrect = userCorrect;
	}
	
	public void setUserText(String userText) {
		this.userText = userText;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle b = new Bundle();
		b.putInt("id", this.id);
		b.putInt("type", this.type);
		b.putString("text", this.text);
		b.putBoolean("graded", this.graded);
		b.putBoolean("userAnswered", this.userAnswered);
		b.putString("userText", this.userText);
		b.putBoolean("userCorrect", this.userCorrect);
		// remediation_correct is written under both remediation and remediationCorrect; CREATOR
		// reads only remediationCorrect.
		b.putString("remediation", this.remediation_correct);
		b.putInt("assetId", this.asset_id);
		b.putString("remediationCorrect", this.remediation_correct);
		b.putString("remediationWrong", this.remediation_wrong);
		b.putString("commentTag", this.comment_tag);
		// The answers go in as Parcelables, so reading them back needs a class loader that can
		// find Answer.
		b.putParcelableArrayList("answers", this.answers);
		
		dest.writeBundle(b);
	}
	

	public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
		
		@Override
		public Question createFromParcel(Parcel source) {
			// Answer's class loader is supplied so the Bundle can resolve the Answer class when
			// the list is read.
			Bundle b = source.readBundle(Answer.class.getClassLoader());
			
			ArrayList<Answer> answers = b.getParcelableArrayList("answers");
			
			// Params are not parcelled, so a fresh empty map is passed; a missing answers list
			// becomes empty in the constructor.
			Question question = new Question(b.getInt("id"), b.getInt("type"), b.getString("text"), 
					b.getBoolean("graded"), b.getBoolean("userAnswered"), b.getString("userText"), 
					b.getBoolean("userCorrect"), b.getString("remediationCorrect"), 
					b.getString("remediationWrong"), b.getString("commentTag"), b.getInt("assetId"), 
					answers, new HashMap<String,String>());

			return question;
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};
}
