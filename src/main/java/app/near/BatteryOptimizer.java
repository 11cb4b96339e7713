/*
 * A stateless singleton with two jobs. openBatterySettings tries settings screens in a fixed order
 * until one launches. batteryInfo reads this app's power-exemption state and build details, and
 * matches the lowercased manufacturer by substring against a constant vendor set. Each call
 * queries the system again.
 */
package app.near;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Battery-optimisation state and settings, with detection of vendors known for aggressive power
 * management.
 */
public final class BatteryOptimizer {
    public static final BatteryOptimizer INSTANCE = new BatteryOptimizer();

    /**
     * The entries are lowercase because they are compared against the lowercased manufacturer.
     * Example: "Xiaomi" becomes "xiaomi" and matches.
     */
    private static final Set aggressiveVendors = SetsKt.setOf(
            "xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "realme", "oneplus",
            "vivo", "iqoo", "samsung", "meizu", "asus", "letv", "zte", "blackview",
            "tecno", "infinix"
    );

    private BatteryOptimizer() {
    }

    /**
     * Opens the system battery-optimisation screen, falling back to the app details screen.
     * Returns whether anything could be opened.
     */
    public final boolean openBatterySettings(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The general battery-optimisation list is tried first. This app's own details screen,
        // addressed by a package: URI, is the fallback.
        Intent[] candidates = new Intent[]{
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + context.getPackageName()))
        };
        for (Intent intent : CollectionsKt.listOf(candidates)) {
            // The context may not be an Activity, and launching from a non-activity context
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any throwable, such as no activity handling the intent, moves on to the next
            // candidate. The first launch that succeeds ends the method.
            try {
                context.startActivity(intent);
                return true;
            } catch (Throwable th) {
                // Try the next screen.
            }
        }
        // Reached only when both screens failed to launch.
        return false;
    }

    /** Reports the exemption state, device details and whether the vendor is an aggressive one. */
    public final Map batteryInfo(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Object service = context.getSystemService(Context.POWER_SERVICE);
        // A missing or unexpected service is treated as null.
        PowerManager power = service instanceof PowerManager
                ? (PowerManager) service
                : null;
        // With no PowerManager the app is reported as exempt (true), while a query that throws
        // reports false.
        boolean ignoringOptimizations = power == null;
        if (power != null) {
            try {
                ignoringOptimizations = power.isIgnoringBatteryOptimizations(context.getPackageName());
            } catch (Throwable th) {
                ignoringOptimizations = false;
            }
        }
        String manufacturer = Build.MANUFACTURER;
        Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String lowerManufacturer = manufacturer.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerManufacturer, "toLowerCase(...)");
        boolean aggressiveVendor = false;
        Iterator it = aggressiveVendors.iterator();
        while (true) {
            if (it.hasNext()) {
                // This is a case-sensitive substring test on two lowercase strings, and the first
                // hit stops the loop.
                if (StringsKt.contains(lowerManufacturer, (String) it.next(), false)) {
                    aggressiveVendor = true;
                    break;
                }
            } else {
                break;
            }
        }
        // The integer and boolean values are boxed into an immutable map under these fixed keys.
        return MapsKt.mapOf(
                TuplesKt.to("ignoringBatteryOptimisations", ignoringOptimizations),
                TuplesKt.to("manufacturer", manufacturer),
                TuplesKt.to("model", Build.MODEL),
                TuplesKt.to("androidRelease", Build.VERSION.RELEASE),
                TuplesKt.to("sdkInt", Build.VERSION.SDK_INT),
                TuplesKt.to("aggressiveVendor", aggressiveVendor)
        );
    }
}
