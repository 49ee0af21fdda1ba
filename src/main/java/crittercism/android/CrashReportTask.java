package crittercism.android;

import org.json.JSONException;

/**
 * Queues one "he" report for the throwable; run swallows every failure, so callers never see an
 * exception.
 */
final class CrashReportTask implements Runnable {
    final CrashHandler handler;

    final Throwable exception;

    final long timestamp;

    CrashReportTask(CrashHandler paramCrashHandler, Throwable paramThrowable,
            long paramLong) {
        this.handler = paramCrashHandler;
        this.exception = paramThrowable;
        this.timestamp = paramLong;
    }

    @Override
    public final void run() {
        try {
            try {
                // Checked first, so nothing is built or queued while opted out.
                if (this.handler.optOutState.isOptedOut())
                    return;

                CrashReport localCrashReport = new CrashReport(this.exception,
                        this.timestamp);
                localCrashReport.type = "he";
                try {
                    // If this put fails, the report is still queued without app_version.
                    localCrashReport.data.put("app_version", "4.5.4");
                } catch (JSONException localJSONException1) {
                }

                // The logcat output is not sent with this report
                localCrashReport.data.remove("logcat");
                handler.manager.getReportQueue().add(localCrashReport);
            } catch (ThreadDeath localThreadDeath) {
            }
            return;
        } catch (Throwable localThrowable) {
            CrashHandler crashHandler = this.handler;
            Throwable reportedException = this.exception;
        }
    }
}
