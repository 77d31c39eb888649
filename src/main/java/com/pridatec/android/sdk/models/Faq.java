/*
 * Holds one question and its answer under the Gson names question and answer, plus an expanded
 * flag that starts false and changes only through setExpanded or the public field.
 */
package com.pridatec.android.sdk.models;

import com.google.gson.annotations.SerializedName;

public class Faq {
    @SerializedName("question")
    private String question;

    @SerializedName("answer")
    private String answer;

    public boolean isExpanded;

    public Faq(String question,String answer){
        this.question = question;
        this.answer = answer;
        this.isExpanded = false;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
    }
}
