/*
 * Groups the comments on one piece of content with that content's slug and id. The constructor
 * keeps the given list reference, so later changes to that list show through getCommentsList.
 */
package com.pridatec.android.sdk.models;

import java.util.List;

public class ContentComment {

    private String slug;

    private List<Comment> commentsList;

    private String contentId;

    public ContentComment(String slug, List<Comment> commentsList, String contentId) {
        this.slug = slug;
        this.commentsList = commentsList;
        this.contentId = contentId;
    }

    /**
     * Leaves slug, the list and contentId null until they are set.
     */
    public ContentComment() {
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public List<Comment> getCommentsList() {
        return commentsList;
    }

    public void setCommentsList(List<Comment> commentsList) {
        this.commentsList = commentsList;
    }
}
