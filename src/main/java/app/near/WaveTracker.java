package app.near;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks waves in both directions and decides when a peer is revealed.
 */
public final class WaveTracker {
    /**
     * Concurrent sets let waves arriving on different threads update these without a lock.
     */
    private final Set wavedAt = newConcurrentSet();
    private final Set wavedBy = newConcurrentSet();
    private final Set revealed = newConcurrentSet();

    private final Set newConcurrentSet() {
        // Backed by ConcurrentHashMap, so adding null throws NullPointerException. This includes
        // restore with a collection that holds null.
        Set set = Collections.newSetFromMap(new ConcurrentHashMap());
        Intrinsics.checkNotNullExpressionValue(set, "newSetFromMap(...)");
        return set;
    }

    /** Adds persisted wave state to the in-memory sets. */
    public final void restore(Collection wavedAt, Collection wavedBy, Collection revealed) {
        Intrinsics.checkNotNullParameter(wavedAt, "wavedAt");
        Intrinsics.checkNotNullParameter(wavedBy, "wavedBy");
        Intrinsics.checkNotNullParameter(revealed, "revealed");
        // Adds to the current state and never clears it.
        this.wavedAt.addAll(wavedAt);
        this.wavedBy.addAll(wavedBy);
        this.revealed.addAll(revealed);
    }

    /** The name may be shown always, unless it requires a reveal that has not happened yet. */
    public final boolean allowsReveal(String nearId, boolean requiresReveal) {
        if (requiresReveal) {
            return isRevealed(nearId);
        }
        return true;
    }

    public final boolean isRevealed(String nearId) {
        // A null nearId is never revealed.
        return nearId != null && revealed.contains(nearId);
    }

    public final Visibility visibility(String nearId, boolean requiresReveal, boolean hidden) {
        // Hidden takes precedence over any reveal state.
        if (hidden) {
            return Visibility.NOTHING;
        }
        if (requiresReveal && !isRevealed(nearId)) {
            return Visibility.ANONYMOUS;
        }
        return Visibility.EVERYTHING;
    }

    /** How much of a remote peer may be shown. */
    public enum Visibility {
        NOTHING,
        ANONYMOUS,
        EVERYTHING
    }

    /** What an inbound wave is announced as. */
    public enum NoticeType {
        MATCH,
        SUPER_WAVE,
        WAVE
    }

    /**
     * Outcome of an inbound wave. {@code revealNow} is true only the first time the sender gets
     * revealed.
     */
    public static final class ReceivedWave {
        private final boolean match;
        private final boolean revealNow;
        private final NoticeType notice;

        public ReceivedWave(boolean match, boolean revealNow, NoticeType notice) {
            Intrinsics.checkNotNullParameter(notice, "notice");
            this.match = match;
            this.revealNow = revealNow;
            this.notice = notice;
        }

        public final NoticeType getNotice() {
            return notice;
        }

        public final boolean getRevealNow() {
            return revealNow;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ReceivedWave)) {
                return false;
            }
            ReceivedWave other = (ReceivedWave) o;
            if (match != other.match) {
                return false;
            }
            if (revealNow != other.revealNow) {
                return false;
            }
            return notice == other.notice;
        }

        @Override
        public int hashCode() {
            return (Boolean.hashCode(match) * 31 + Boolean.hashCode(revealNow)) * 31 + notice.hashCode();
        }

        @Override
        public String toString() {
            return "Received(match=" + match + ", revealNow=" + revealNow + ", notice=" + notice + ")";
        }
    }

    /** Records an inbound wave; a wave back at someone already waved at is a match and reveals them. */
    public final ReceivedWave receiveWave(String nearId, boolean superWave) {
        Intrinsics.checkNotNullParameter(nearId, "nearId");
        // Recorded before the match check, so a later recordWaveSent to this id finds it and
        // reveals.
        wavedBy.add(nearId);
        boolean match = wavedAt.contains(nearId);
        // Short-circuit: a non-match never touches the revealed set. add returns false when the id
        // is already there, so a repeat match gives revealNow false.
        boolean revealNow = match && revealed.add(nearId);
        // A match outranks a super wave.
        NoticeType notice = match
                ? NoticeType.MATCH
                : (superWave ? NoticeType.SUPER_WAVE : NoticeType.WAVE);
        return new ReceivedWave(match, revealNow, notice);
    }

    /**
     * Records an outbound wave. The peer is revealed when {@code superWave} is set or they had
     * waved first. Returns whether the peer is revealed.
     */
    public final boolean recordWaveSent(String nearId, boolean superWave) {
        Intrinsics.checkNotNullParameter(nearId, "nearId");
        wavedAt.add(nearId);
        if (superWave || wavedBy.contains(nearId)) {
            revealed.add(nearId);
        }
        // Also true when the peer was revealed earlier. Example: a wave sent to X with superWave
        // false and no inbound wave returns false. If X then waves back, receiveWave reports a
        // match with revealNow true.
        return revealed.contains(nearId);
    }
}
