/*
 * Mutable bean for one question, with a getter and a setter per field; the setters store values
 * without checks.
 */
package com.jalriren.geekapp.ejb.beans;

/**
 * A user's question. status holds a QuestionStatus code; it stays null in a request that
 * asks for questions of every status.
 */
public class QuestionsDTO {
    private long id;
    private String question;
    private String answer;
    /**
     * Held as text, so the price passes through exactly as written, as in the "0.99" that
     * QuestionsTest expects in pay intents.
     */
    private String amount;
    private String inAppSKU;
    /**
     * Boxed so that it can hold null; a primitive int would default to 0 and lose that case.
     */
    private Integer status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getInAppSKU() {
        return inAppSKU;
    }

    public void setInAppSKU(String inAppSKU) {
        this.inAppSKU = inAppSKU;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
