/*
 * A notice; BrowserWebActivity parses it from JSON when a notice is clicked.
 */
package com.syvitia.android.core.model;

public class NoticeModel {
    public String msgId;
    public String content;
    public String imgUrl;
    public String targetUrl;
    public String additional;
}
