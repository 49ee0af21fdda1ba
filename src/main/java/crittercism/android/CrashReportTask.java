/*
 * Builds a crash report from the stored throwable and timestamp when run, adds an app version and
 * drops its logcat entry, then appends it to the report queue of the handler's manager, unless the
 * handler's opt-out state says to skip reporting.
 */
package crittercism.android;

import org.json.JSONException;

final class CrashReportTask implements Runnable {
    final CrashHandler handler;

    final Throwable exception;

    final long timestamp;

    CrashReportTask(CrashHandler handler, Throwable exception,
            long timestamp) {
        this.handler = handler;
        this.exception = exception;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        try {
            try {
                // Opting out returns before any report is built.
                if (this.handler.optOutState.isOptedOut())
                    return;

                CrashReport report = new CrashReport(this.exception,
                        this.timestamp);
                report.type = "he";
                // A failed put is ignored, so the report is still queued.
                try {
                    report.data.put("app_version", "4.5.4");
                } catch (JSONException e) {
                }

                // The logcat output is not sent with this report
                report.data.remove("logcat");
                handler.manager.getReportQueue().add(report);
            } catch (ThreadDeath e) {
            }
            // The outer catch absorbs any throwable, so run cannot throw into the thread executing
            // it.
            return;
        } catch (Throwable e) {
        }
    }
}
