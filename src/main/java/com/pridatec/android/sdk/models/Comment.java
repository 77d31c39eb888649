/*
 * Holds one user comment on a piece of content: the author name, text, content id, slug and a
 * Firebase Timestamp of creation. The four-argument constructor stamps the creation time itself,
 * while the no-argument constructor leaves every field null.
 */
package com.pridatec.android.sdk.models;

import androidx.annotation.NonNull;

import com.pridatec.android.sdk.helpers.LogUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.google.firebase.Timestamp;

public class Comment {

    private String name;
    private String commentText;
    private String contentId;
    private String slug;
    /**
     * Set to the current time by the four-argument constructor; otherwise it changes only through
     * setCreatedAt.
     */
    private Timestamp createdAt;

    /**
     * Callers supply only the content fields; createdAt comes from Timestamp.now() at
     * construction.
     */
    public Comment(String name, String commentText, String contentId, String slug){
        this.name = name;
        this.slug = slug;
        this.commentText = commentText;
        this.contentId = contentId;
        this.createdAt = Timestamp.now();
    }

    public Comment() {
    }

    private String getTimeAndDate() {
        Date currentTime;
        String date_time;
        DateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            DateFormat sdfLocal = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            String dateToStr = sdf.format(new Date());
            currentTime = sdfLocal.parse(dateToStr);
        } catch (Exception e) {
            LogUtils.d("CommentModelClass", "Error in date parsing. Info-> " + e.getMessage());
            currentTime = null;
        }
        if (currentTime != null) {
            date_time = currentTime.toString();
        } else {
            date_time = "";
        }

        return date_time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    @Override
    @NonNull
    public String toString() {
        return "Comment(" + name + " " + commentText + " " + slug +")";
    }
}
