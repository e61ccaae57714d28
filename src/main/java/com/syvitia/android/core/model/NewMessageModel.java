/*
 * Server answer with the highest mention sequence and the next polling delay.
 */
package com.syvitia.android.core.model;

public class NewMessageModel {
    public int maxMentionSeq;
    public int nextReqTime;
}
