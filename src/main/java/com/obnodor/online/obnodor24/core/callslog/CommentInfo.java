/*
 * Holds one comment's text as CommentsTable reads it from the comments table.
 */
package com.obnodor.online.obnodor24.core.callslog;

public class CommentInfo {
    public String body;
}
