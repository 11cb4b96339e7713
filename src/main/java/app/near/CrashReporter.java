/*
 * Keeps the most recent crash in one fixed file in app-internal storage. install puts a
 * process-wide uncaught-exception handler in place, and it chains the handler that was there
 * before. On a crash, handleUncaught builds the detail from the thread name and the stack trace
 * and passes it to writeCrashReport. writeCrashReport puts a header with the kind, build, device,
 * Android release and a UTC timestamp in front of the detail. Each write overwrites the file, so
 * only the latest report is kept. readLastCrash and deleteLastCrash work on that same file.
 */
package app.near;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Last-crash report without a reporting SDK or a server. On an uncaught exception the
// handler writes a small text report to app-internal storage.
public final class CrashReporter {
    public static final CrashReporter instance = new CrashReporter();
    private CrashReporter() {
    }

    /**
     * Set by the first install call, so later calls return early and the handler is not wrapped a
     * second time.
     */
    private static volatile boolean installed = false;

    public final void install(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (installed) return;
        installed = true;
        // The application context is captured, so the handler keeps no reference to the possibly
        // short-lived context that was passed in.
        Context app = context.getApplicationContext();
        // The handler that was there before install is kept, so it still runs after the report is
        // written.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable throwable) {
                CrashReporter.handleUncaught(previous, app, thread, throwable);
            }
        });
    }

    private static final void handleUncaught(Thread.UncaughtExceptionHandler previous, Context app, Thread thread,
            Throwable throwable) {
        try {
            Intrinsics.checkNotNull(app);
            instance.writeCrashReport(app, "native", "thread: " + thread.getName() + "\n"
                    + Log.getStackTraceString(throwable));
        } catch (Throwable th) {
            // Writing the report must never stop the previous handler from running.
        }
        // Runs even when writing the report threw. If there was no earlier handler, the method
        // just returns.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    public final void writeCrashReport(Context context, String kind, String detail) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(detail, "detail");
        Context appContext = context.getApplicationContext();
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // literal Z matches the UTC zone set on the next line.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ts = df.format(new Date());
        String version;
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // From API 28 (P) the long version code is read; older releases use the int field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            version = pi.versionName + " (" + versionCode + ")";
        } catch (Throwable th) {
            version = "unknown";
        }
        String header = "kind: " + kind + "\nbuild: " + version + "\ndevice: " + Build.MANUFACTURER + " "
                + Build.MODEL + "\nandroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                + ")\nat: " + ts + "\n\n";
        // Header and detail together are capped at 24,000 characters, so a long stack trace is cut
        // at its end while the short header stays whole.
        String report = StringsKt.take(header + detail, 24_000);
        File f = new File(appContext.getFilesDir(), "ahoy-last-crash.txt");
        // Replaces any earlier report. An IOException from here reaches the caller, and
        // handleUncaught swallows it.
        FilesKt.writeText(f, report, Charsets.UTF_8);
    }

    // The most recent crash report, or null if none has been recorded.
    public final String readLastCrash(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File f = new File(context.getApplicationContext().getFilesDir(), "ahoy-last-crash.txt");
        if (!f.exists()) {
            return null;
        }
        String r;
        try {
            r = FilesKt.readText(f, Charsets.UTF_8);
        } catch (Throwable th) {
            r = null;
        }
        return r;
    }

    public final void deleteLastCrash(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            File f = new File(context.getApplicationContext().getFilesDir(), "ahoy-last-crash.txt");
            // The boolean result is ignored, so a missing file is not treated as an error.
            f.delete();
        } catch (Throwable th) {
            // Best effort.
        }
    }
}
