package app.near;

import P5.A_2;
import P5.s_2;

import Q5.Y;
import Q5.q_2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import e6.l_2;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import y7.r_2;

/**
 * Battery-optimisation state and settings, with detection of vendors known for aggressive power
 * management.
 */
public final class BatteryOptimizer {
    public static final BatteryOptimizer INSTANCE = new BatteryOptimizer();

    /**
     * Names are lowercase so they compare against the lowercased manufacturer.
     */
    private static final Set aggressiveVendors = Y.g(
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
        l_2.f(context, "context");
        // The battery-optimisation list is tried first. The app's own details screen is the
        // fallback.
        Intent[] candidates = new Intent[]{
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + context.getPackageName()))
        };
        for (Intent intent : (List<Intent>) q_2.q(candidates)) {
            // Needed when the context is not an Activity. Starting an activity from such a context
            // without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Object result;
            // Exceptions from startActivity, such as a missing settings screen, are caught here
            // instead of reaching the caller. The next candidate is then tried.
            try {
                P5.n_2.a_2 companion = P5.n_2.g;
                context.startActivity(intent);
                result = P5.n_2.b(A_2.a);
            } catch (Throwable th) {
                P5.n_2.a_2 companion = P5.n_2.g;
                result = P5.n_2.b(P5.o_2.a(th));
            }
            if (P5.n_2.g(result)) {
                return true;
            }
        }
        // False only when neither screen could be started.
        return false;
    }

    /** Reports the exemption state, device details and whether the vendor is an aggressive one. */
    public final Map batteryInfo(Context context) {
        l_2.f(context, "context");
        // "power" is the value of Context.POWER_SERVICE.
        Object service = context.getSystemService("power");
        PowerManager power = service instanceof PowerManager
                ? (PowerManager) service
                : null;
        // Without a PowerManager the app is reported as already exempt (true).
        boolean ignoringOptimizations = power == null;
        if (power != null) {
            Object result;
            try {
                P5.n_2.a_2 companion = P5.n_2.g;
                result = P5.n_2.b(power.isIgnoringBatteryOptimizations(context.getPackageName()));
            } catch (Throwable th) {
                P5.n_2.a_2 companion = P5.n_2.g;
                result = P5.n_2.b(P5.o_2.a(th));
            }
            // A query that threw is reported as not exempt (false).
            Object fallback = Boolean.FALSE;
            if (P5.n_2.f(result)) {
                result = fallback;
            }
            ignoringOptimizations = ((Boolean) result).booleanValue();
        }
        String manufacturer = Build.MANUFACTURER;
        l_2.e(manufacturer, "MANUFACTURER");
        // Locale.ROOT keeps the result independent of the device language. Under a Turkish locale,
        // for example, "I" would lower to a dotless i.
        String manufacturer2 = manufacturer.toLowerCase(Locale.ROOT);
        l_2.e(manufacturer2, "toLowerCase(...)");
        boolean aggressiveVendor = false;
        Iterator it = aggressiveVendors.iterator();
        while (true) {
            if (it.hasNext()) {
                // The first vendor that matches ends the scan.
                if (r_2.R(manufacturer2, (String) it.next(), false, 2, null)) {
                    aggressiveVendor = true;
                    break;
                }
            } else {
                break;
            }
        }
        return Q5.P_2.k(
                s_2.a("ignoringBatteryOptimisations", ignoringOptimizations),
                s_2.a("manufacturer", manufacturer),
                s_2.a("model", Build.MODEL),
                s_2.a("androidRelease", Build.VERSION.RELEASE),
                s_2.a("sdkInt", Build.VERSION.SDK_INT),
                s_2.a("aggressiveVendor", aggressiveVendor)
        );
    }
}
