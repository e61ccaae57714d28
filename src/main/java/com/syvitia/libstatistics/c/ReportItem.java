/*
 * Template for report items: subclasses decide timing, body and extra head fields, and
 * StatisticsAgent drives the public wrappers reportsImmediately, buildReport and reported.
 */
package com.syvitia.libstatistics.c;

import android.content.Context;

/**
 * A report item. The report library sends its head and body as one text.
 */
public abstract class ReportItem {

    protected abstract boolean isReportImmediately(Context ctx);

    protected abstract void success(Context ctx);

    public abstract void failed(Context ctx, String string);

    /**
     * The item's body, null when there is nothing to report.
     */
    protected abstract String getBody(Context ctx);

    protected abstract void addOtherHeadData(StringBuilder builder);

    public boolean reportsImmediately(Context ctx) {
        return isReportImmediately(ctx);
    }

    /**
     * The text to send: the head, completed by the item, then the body; null when there is no body.
     */
    public String buildReport(Context ctx, String head) {
        String body = getBody(ctx);
        if (body == null) {
            return null;
        }
        // Order: the head, for example uin=7;lang=en; then the item's own head fields, then the
        // body. This method adds no separator between them.
        StringBuilder builder = new StringBuilder(head);
        addOtherHeadData(builder);
        return builder.append(body).toString();
    }

    public void reported(Context ctx, boolean isSuccess, String message) {
        // Called once per sent report, from StatisticsAgent's network callback, so success and
        // failed run on that thread.
        if (isSuccess) {
            success(ctx);
        } else {
            failed(ctx, message);
        }
    }
}
