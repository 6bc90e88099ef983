/*
 * Data holder for a server notice message. Title and content are public fields with matching
 * getters and setters, stored as received and never checked here.
 */
package com.zalderia.blueprint.netnotify.model;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * 服务端的通知消息（5202）：标题和内容
 */
@WithoutProguard
public class NotifyMessageRequest {
    public String title;
    public String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
