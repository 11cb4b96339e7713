/*
 * Collects performance data in static synchronized collections that every caller shares: timing
 * series by name, integer counters, failure counts by error kind, and an event log capped at 2000
 * entries. recordTiming and recordFailure update their own map and also append an event, while
 * increment and setCounter only touch counters. snapshot turns each series into a count, p50, p90,
 * min and max, and copies the counters and failures. dumpJson adds the event log on top of that.
 * reset empties everything and restarts the uptime clock.
 */
package app.near;

import ble.ErrorCode;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The device's own, in-process performance layer. Samples are kept as small numeric
// series/counters with percentile summaries, plus a bounded ring of recent events.
public final class Metrics {
    public static final Metrics instance = new Metrics();
    private Metrics() {
    }

    /**
     * Maps each name to a list of millisecond values. A list keeps growing until reset is called.
     */
    private static final Map samples = Collections.synchronizedMap(new LinkedHashMap<Object, Object>());

    private static final Map counters = Collections.synchronizedMap(new LinkedHashMap<Object, Object>());

    /**
     * Maps an ErrorCode name to the number of times it was recorded.
     */
    private static final Map failures = Collections.synchronizedMap(new LinkedHashMap<Object, Object>());

    /**
     * Event JSON objects, oldest first, holding at most 2000 entries.
     */
    private static final List log = Collections.synchronizedList(new ArrayList<Object>());

    /**
     * If bit value 2 is set in mask, amount is replaced by 1 before the counter is changed. Other
     * bits and the last parameter are ignored.
     */
    public static void incrementDefault(Metrics metrics, String name, int amount, int mask, Object unused) {
        if ((mask & 2) != 0) {
            amount = 1;
        }
        increment(name, amount);
    }

    public static void reset() {
        samples.clear();
        counters.clear();
        failures.clear();
        log.clear();
        // Uptime is measured from this point. Until reset first runs, startTime stays 0 and
        // snapshot reports an uptime of 0.
        startTime = System.currentTimeMillis();
    }

    public static void increment(String name) {
        increment(name, 1);
    }

    public static void increment(String name, int amount) {
        Intrinsics.checkNotNullParameter(name, "name");
        // The read and the write share the map's lock, so concurrent increments are not lost. A
        // name not yet seen starts from 0, and a negative amount lowers the count.
        synchronized (counters) {
            Object c = counters.get(name);
            counters.put(name, (c != null ? ((Number) c).intValue() : 0) + amount);
        }
    }

    public static void setCounter(String name, int value) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Overwrites the counter outright and drops any count built up by increment.
        counters.put(name, value);
    }

    public static void recordTiming(String name, long ms) {
        try {
            Intrinsics.checkNotNullParameter(name, "name");
            // Looking up or creating the series and adding to it must happen as one step. snapshot
            // also sorts these lists while holding this same lock.
            synchronized (samples) {
                Object series = samples.get(name);
                if (series == null) {
                    series = new ArrayList();
                    samples.put(name, series);
                }
                ((List) series).add(ms);
            }
            JSONObject eventJson = new JSONObject().put("name", name).put("ms", ms);
            Intrinsics.checkNotNullExpressionValue(eventJson, "put(...)");
            appendEvent("timing", eventJson);
        } catch (JSONException e) {
            // rethrow passes the JSONException on unchanged as an unchecked throw.
            throw rethrow(e);
        }
    }

    // Counts failures per kind. The free-text detail is truncated before storage.
    public static void recordFailure(ErrorCode kind, String detail) {
        try {
            Intrinsics.checkNotNullParameter(kind, "kind");
            Intrinsics.checkNotNullParameter(detail, "detail");
            synchronized (failures) {
                String key = kind.name();
                Object kindCount = failures.get(kind.name());
                int count = kindCount != null ? ((Number) kindCount).intValue() : 0;
                failures.put(key, count + 1);
            }
            JSONObject eventJson = new JSONObject().put("kind", kind.name())
                    .put("detail", StringsKt.take(detail, 200));
            Intrinsics.checkNotNullExpressionValue(eventJson, "put(...)");
            appendEvent("failure", eventJson);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    private static void appendEvent(String type, JSONObject fields) throws JSONException {
        // The check, the removal and the add run under the list's lock, so the cap holds.
        synchronized (log) {
            // At 2000 entries the oldest one (index 0) is dropped before the new one is added, so
            // the log never holds more than 2000.
            if (log.size() >= 2000) {
                log.remove(0);
            }
            // type and at are written into the caller's JSONObject itself, and that same object is
            // what gets stored.
            log.add(fields.put("type", type).put("at", System.currentTimeMillis()));
        }
    }

    // Percentile summaries + counters, no raw event stream.
    public static JSONObject snapshot() {
        try {
            JSONObject timings = new JSONObject();
            synchronized (samples) {
                // Iterating a synchronized map requires its lock to be held by hand, which the
                // surrounding block does.
                for (Map.Entry entry : (Set<Map.Entry>) samples.entrySet()) {
                    String name = (String) entry.getKey();
                    List list = (List) entry.getValue();
                    // Empty series are skipped, so sorted.get below always has at least one
                    // element.
                    if (!list.isEmpty()) {
                        Intrinsics.checkNotNull(list);
                        // Percentiles are read by index from the sorted copy. With 5 samples, p50
                        // is index 5/2 = 2 and p90 is index 45/10 = 4. With a single sample, both
                        // are index 0. The clamp to size − 1 keeps the index in range.
                        List sorted = CollectionsKt.sorted(list);
                        JSONObject stats = new JSONObject().put("n", sorted.size())
                                .put("p50", ((Number) sorted.get(sorted.size() / 2)).longValue())
                                .put("p90", ((Number) sorted.get(
                                        RangesKt.coerceAtMost((sorted.size() * 9) / 10, sorted.size() - 1)))
                                        .longValue())
                                .put("min", ((Number) CollectionsKt.first(sorted)).longValue())
                                .put("max", ((Number) CollectionsKt.last(sorted)).longValue());
                        timings.put(name, stats);
                    }
                }
            }
            long uptime = startTime != 0 ? System.currentTimeMillis() - startTime : 0;
            JSONObject json = new JSONObject().put("startedAt", startTime)
                    .put("uptimeMs", uptime)
                    .put("timings", timings);
            Map countersCopy;
            synchronized (counters) {
                // Counters and failures are copied while their locks are held, so the JSON is
                // built from a view that cannot change underneath it.
                countersCopy = MapsKt.toMap(counters);
            }
            json.put("counters", new JSONObject(countersCopy));
            Map failuresCopy;
            synchronized (failures) {
                failuresCopy = MapsKt.toMap(failures);
            }
            json.put("failures", new JSONObject(failuresCopy));
            return json;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Snapshot plus the recent event ring.
    public static String dumpJson() {
        try {
            JSONObject base = snapshot();
            List copy;
            synchronized (log) {
                // The log is copied while its lock is held and then serialised outside the lock.
                // toString(2) indents by two spaces.
                copy = CollectionsKt.toList(log);
            }
            String text = base.put("events", new JSONArray(copy)).toString(2);
            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
            return text;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so a checked exception escapes without a throws clause. The
        // RuntimeException return type only exists so callers can write throw rethrow(e).
        throw (T) thrown;
    }

    /**
     * Wall-clock milliseconds at the last reset. It is volatile so that snapshot reads the latest
     * value.
     */
    private static volatile long startTime;
}
