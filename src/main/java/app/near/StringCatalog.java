package app.near;

import P5.s_2;

import Q5.P_2;

import android.content.Context;
import android.content.SharedPreferences;

import e6.l_2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y7.r_2;

/**
 * Notification strings: built-in English defaults, overridden by values saved in
 * SharedPreferences.
 */
public final class StringCatalog {
    public static final StringCatalog INSTANCE = new StringCatalog();

    private static final String PREFS = "near_notification_strings";

    /** Built-in English defaults; their keys are the only ones accepted. */
    private static final Map defaultStrings = P_2.k(
            s_2.a("serviceTitle", "Nearbeam is discovering people nearby"),
            s_2.a("serviceBody", "Bluetooth only. No location, no internet."),
            s_2.a("serviceChannel", "Nearbeam discovery"),
            s_2.a("serviceChannelBody", "Shown while Nearbeam is discovering people nearby"),
            s_2.a("peopleChannel", "People nearby"),
            s_2.a("peopleChannelBody", "When someone you are connected with comes back into range"),
            s_2.a("peerBackTitle", "{name} is nearby again"),
            s_2.a("peerBackQueued", "Your messages are on their way."),
            s_2.a("peerBackIdle", "You can talk again while you are near each other."),
            s_2.a("someone", "Someone you know"),
            s_2.a("aroundOne", "Someone is around you"),
            s_2.a("aroundMany", "{n} people are around you"),
            s_2.a("aroundBody", "Open Nearbeam to see who is here."),
            s_2.a("stranger", "Someone nearby"),
            s_2.a("socialChannel", "Waves, matches and messages"),
            s_2.a("socialChannelBody", "When someone waves at you, matches with you or writes to you"),
            s_2.a("waveTitle", "Someone waved at you"),
            s_2.a("waveBody", "Open Nearbeam and wave at the people you like to find out who."),
            s_2.a("superWaveTitle", "{name} super-waved at you"),
            s_2.a("superWaveBody", "They are first in your deck."),
            s_2.a("matchTitle", "It's a match"),
            s_2.a("matchBody", "You and {name} waved at each other. Say hi while you are close."),
            s_2.a("messageTitle", "{name}"),
            s_2.a("messageBody", "New message"),
            s_2.a("megaphoneTitle", "Someone nearby"),
            s_2.a("megaphoneTitleNamed", "{name}"),
            s_2.a("megaphone1", "Here to meet someone"),
            s_2.a("megaphone2", "Who's up for a drink?"),
            s_2.a("megaphone3", "Hi everyone!"),
            s_2.a("megaphone4", "Who wants to dance?"),
            s_2.a("megaphone5", "Coffee, anyone?"),
            s_2.a("megaphone6", "Looking for someone to talk to"),
            s_2.a("megaphone7", "Anyone up for a game?"),
            s_2.a("megaphone8", "Up for some networking?")
    );

    /**
     * Shared by the whole process. It holds the complete merged map, defaults plus saved values,
     * not the saved values alone.
     */
    private static Map overrides;

    private StringCatalog() {
    }

    private SharedPreferences preferences(Context context) {
        // Always the same file, whichever context is passed in.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loaded once per process, then served from the cache. */
    private Map loadOverrides(Context context) {
        Map cached = overrides;
        if (cached != null) {
            return cached;
        }
        SharedPreferences prefs = preferences(context);
        // Starting from a copy of the defaults gives every known key a value. Saved entries are
        // read only for known keys, so any other stored key is never used.
        Map map = new HashMap(defaultStrings);
        Iterator it = defaultStrings.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = prefs.getString(key, null);
            // A missing value, or one failing the r_2.g0 check, keeps the default.
            if (value != null && !r_2.g0(value)) {
                map.put(key, value);
            }
        }
        overrides = map;
        return map;
    }

    public final String getString(Context context, String key) {
        l_2.f(context, "context");
        l_2.f(key, "key");
        Map loaded = loadOverrides(context);
        // The loaded map holds every default, so the lookups below matter only for unknown keys.
        String ifAbsent = (String) loaded.get(key);
        if (ifAbsent != null) {
            return ifAbsent;
        }
        String ifAbsent2 = (String) defaultStrings.get(key);
        // An unknown key comes back as its own text. For example, getString(context, "foo")
        // returns "foo".
        return ifAbsent2 != null ? ifAbsent2 : key;
    }

    public final String formatString(Context context, String key, String name) {
        l_2.f(context, "context");
        l_2.f(key, "key");
        l_2.f(name, "name");
        // Only {name} is passed here. Keys using {n}, such as aroundMany, are not filled in by
        // this method.
        return r_2.F(getString(context, key), "{name}", name, false, 4, null);
    }

    /** Whether the key is one of the built-in notification strings. */
    public final boolean hasString(String key) {
        l_2.f(key, "key");
        // Checks the built-in keys only, whatever has been saved.
        return defaultStrings.containsKey(key);
    }

    /** Persists the given strings. Unknown keys and blank values are ignored. */
    public final void saveOverrides(Context context, Map values) {
        l_2.f(context, "context");
        l_2.f(values, "values");
        SharedPreferences.Editor editor = preferences(context).edit();
        // Copying leaves the map that readers may already hold unchanged. The new map replaces the
        // cache only at the end.
        Map map = new HashMap(loadOverrides(context));
        Iterator it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // A blank value leaves an earlier saved value in place. It does not restore the
            // default.
            if (defaultStrings.containsKey(key) && !r_2.g0(value)) {
                editor.putString(key, value);
                map.put(key, value);
            }
        }
        // apply writes in the background. The cache is replaced right after, so this process reads
        // the new values at once.
        editor.apply();
        overrides = map;
    }
}
