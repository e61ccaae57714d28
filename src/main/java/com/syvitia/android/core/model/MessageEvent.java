/*
 * Pairs a new-message flag with the notice it concerns, if any.
 */
package com.syvitia.android.core.model;

public class MessageEvent {
    public boolean isHasNewMsg;
    public NoticeModel noticeMsg;
}
