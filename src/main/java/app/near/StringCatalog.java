/*
 * Serves notification text by key. A fixed default table is merged once with non-blank values
 * saved in private preferences, and the result is cached in a static map that getString reads.
 * formatString substitutes {name} in that text. saveOverrides writes accepted values to
 * preferences and swaps in a merged copy of the cache, so later reads see them without reloading.
 * Only keys from the default table are ever loaded or saved.
 */
package app.near;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.text.StringsKt;

/**
 * Notification strings: built-in English defaults, overridden by values saved in
 * SharedPreferences.
 */
public final class StringCatalog {
    public static final StringCatalog INSTANCE = new StringCatalog();

    /**
     * The name of the preferences file that holds the overrides.
     */
    private static final String PREFS = "near_notification_strings";

    /** Built-in English defaults; their keys are the only ones accepted. */
    private static final Map defaultStrings = MapsKt.mapOf(
            TuplesKt.to("serviceTitle", "Nearbeam is discovering people nearby"),
            TuplesKt.to("serviceBody", "Bluetooth only. No location, no internet."),
            TuplesKt.to("serviceChannel", "Nearbeam discovery"),
            TuplesKt.to("serviceChannelBody", "Shown while Nearbeam is discovering people nearby"),
            TuplesKt.to("peopleChannel", "People nearby"),
            TuplesKt.to("peopleChannelBody", "When someone you are connected with comes back into range"),
            TuplesKt.to("peerBackTitle", "{name} is nearby again"),
            TuplesKt.to("peerBackQueued", "Your messages are on their way."),
            TuplesKt.to("peerBackIdle", "You can talk again while you are near each other."),
            TuplesKt.to("someone", "Someone you know"),
            TuplesKt.to("aroundOne", "Someone is around you"),
            TuplesKt.to("aroundMany", "{n} people are around you"),
            TuplesKt.to("aroundBody", "Open Nearbeam to see who is here."),
            TuplesKt.to("stranger", "Someone nearby"),
            TuplesKt.to("socialChannel", "Waves, matches and messages"),
            TuplesKt.to("socialChannelBody", "When someone waves at you, matches with you or writes to you"),
            TuplesKt.to("waveTitle", "Someone waved at you"),
            TuplesKt.to("waveBody", "Open Nearbeam and wave at the people you like to find out who."),
            TuplesKt.to("superWaveTitle", "{name} super-waved at you"),
            TuplesKt.to("superWaveBody", "They are first in your deck."),
            TuplesKt.to("matchTitle", "It's a match"),
            TuplesKt.to("matchBody", "You and {name} waved at each other. Say hi while you are close."),
            TuplesKt.to("messageTitle", "{name}"),
            TuplesKt.to("messageBody", "New message"),
            TuplesKt.to("megaphoneTitle", "Someone nearby"),
            TuplesKt.to("megaphoneTitleNamed", "{name}"),
            TuplesKt.to("megaphone1", "Here to meet someone"),
            TuplesKt.to("megaphone2", "Who's up for a drink?"),
            TuplesKt.to("megaphone3", "Hi everyone!"),
            TuplesKt.to("megaphone4", "Who wants to dance?"),
            TuplesKt.to("megaphone5", "Coffee, anyone?"),
            TuplesKt.to("megaphone6", "Looking for someone to talk to"),
            TuplesKt.to("megaphone7", "Anyone up for a game?"),
            TuplesKt.to("megaphone8", "Up for some networking?")
    );

    /**
     * Null until the first load, after which it is shared by every caller in the process.
     */
    private static Map strings;

    private StringCatalog() {
    }

    private SharedPreferences preferences(Context context) {
        // The application context is used, so every caller reaches the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loaded once per process, then served from the cache. */
    private Map loadStrings(Context context) {
        Map cached = strings;
        if (cached != null) {
            return cached;
        }
        SharedPreferences prefs = preferences(context);
        // Starting from a copy of the defaults guarantees that every default key is present in the
        // cache.
        Map map = new HashMap(defaultStrings);
        // Only default keys are read, so any other key stored in the preferences is never loaded.
        Iterator it = defaultStrings.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = prefs.getString(key, null);
            // A missing value, or one that is blank, keeps the default.
            if (value != null && !StringsKt.isBlank(value)) {
                map.put(key, value);
            }
        }
        // Once cached, later calls ignore both the context argument and any preference changes
        // made outside saveOverrides.
        strings = map;
        return map;
    }

    public final String getString(Context context, String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        Map loaded = loadStrings(context);
        String value = (String) loaded.get(key);
        // Because the cache holds every default key, a null here means the key is unknown.
        if (value != null) {
            return value;
        }
        String fallback = (String) defaultStrings.get(key);
        // For an unknown key both lookups miss and the key itself is returned. Example: "foo"
        // returns "foo".
        return fallback != null ? fallback : key;
    }

    public final String formatString(Context context, String key, String name) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(name, "name");
        // Replaces every exact, case-sensitive occurrence of {name}. Example: "peerBackTitle" with
        // "X" gives "X is nearby again".
        return StringsKt.replace(getString(context, key), "{name}", name, false);
    }

    /** Whether the key is one of the built-in notification strings. */
    public final boolean hasString(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Checks only the built-in table, not the current overrides.
        return defaultStrings.containsKey(key);
    }

    /** Persists the given strings. Unknown keys and blank values are ignored. */
    public final void saveOverrides(Context context, Map values) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(values, "values");
        SharedPreferences.Editor editor = preferences(context).edit();
        // Works on a copy so the cache is never changed in place. It also triggers the first load
        // if none has happened yet.
        Map map = new HashMap(loadStrings(context));
        Iterator it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // A blank value leaves the previous override in place rather than restoring the
            // default.
            if (defaultStrings.containsKey(key) && !StringsKt.isBlank(value)) {
                editor.putString(key, value);
                map.put(key, value);
            }
        }
        // apply writes asynchronously, while the cache is replaced immediately on the next line.
        editor.apply();
        strings = map;
    }
}
