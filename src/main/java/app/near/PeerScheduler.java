/*
 * Turns snapshots of discovered peers and open links into decisions: which links to close, which
 * peers to dial, and when a failed peer may be tried again. It keeps no state beyond constants.
 * Limits holds the tuning values, Peer and Link describe the inputs, and Plan and Retry are the
 * outputs. plan filters peers through isDialable, drops handshakes that ran too long and secured
 * links that sat idle, and counts the remaining links plus in-flight dials against maxConnections.
 * It then fills the free slots with candidates in priorityOrder. nextRetry produces the attempt
 * count and next-attempt time that isDialable later checks through Peer.
 */
package app.near;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// The peer scheduler: which discovered peer to dial, when to stop a connection,
// how long to wait before retrying. Pure data in, decisions out — no Android.
public final class PeerScheduler {
    /**
     * Single shared instance; plan calls isDialable through it.
     */
    public static final PeerScheduler instance = new PeerScheduler();
    private PeerScheduler() {
    }

    public static final class Limits {
        /**
         * Cap on open links plus in-flight dials, which plan uses to size the dial list.
         */
        private final int maxConnections;
        /**
         * A peer with this many attempts is no longer dialable, and nextRetry switches to the rest
         * period once attempts reach it.
         */
        private final int maxAttempts;
        /**
         * An unsecured link is reported as timed out once more than this many milliseconds have
         * passed since its openedAt.
         */
        private final long handshakeTimeoutMs;
        /**
         * Idle cutoff for non-busy secured links when dialable peers are waiting for a slot.
         */
        private final long idleWhenWaitingMs;
        /**
         * Idle cutoff when no peer is waiting. It is also the hard cutoff that releases a secured
         * link even while it is busy.
         */
        private final long idleMs;
        /**
         * Base retry delay; nextRetry multiplies it by 1, 2, 4, 8 or 16.
         */
        private final long backoffMs;
        /**
         * Delay nextRetry applies once maxAttempts has been reached.
         */
        private final long restMs;
        /**
         * Read only by withinLinkLimit; plan does not use it.
         */
        private final int maxLinks;

        public Limits(int maxConnections, int maxAttempts, long handshakeTimeoutMs, long idleWhenWaitingMs,
                long idleMs, long backoffMs, long restMs, int maxLinks) {
            this.maxConnections = maxConnections;
            this.maxAttempts = maxAttempts;
            this.handshakeTimeoutMs = handshakeTimeoutMs;
            this.idleWhenWaitingMs = idleWhenWaitingMs;
            this.idleMs = idleMs;
            this.backoffMs = backoffMs;
            this.restMs = restMs;
            this.maxLinks = maxLinks;
        }

        public final long getBackoffMs() { return backoffMs; }
        public final long getHandshakeTimeoutMs() { return handshakeTimeoutMs; }
        public final long getIdleMs() { return idleMs; }
        public final long getIdleWhenWaitingMs() { return idleWhenWaitingMs; }
        public final int getMaxAttempts() { return maxAttempts; }
        public final int getMaxConnections() { return maxConnections; }
        public final int getMaxLinks() { return maxLinks; }
        public final long getRestMs() { return restMs; }

        /**
         * Value equality over all eight fields. hashCode below combines the same fields in the
         * same order, so equal limits hash alike.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Limits)) return false;
            Limits o = (Limits) other;
            if (maxConnections != o.maxConnections) return false;
            if (maxAttempts != o.maxAttempts) return false;
            if (handshakeTimeoutMs != o.handshakeTimeoutMs) return false;
            if (idleWhenWaitingMs != o.idleWhenWaitingMs) return false;
            if (idleMs != o.idleMs) return false;
            if (backoffMs != o.backoffMs) return false;
            if (restMs != o.restMs) return false;
            return maxLinks == o.maxLinks;
        }

        @Override
        public int hashCode() {
            int result = Integer.hashCode(maxConnections);
            result = result * 31 + Integer.hashCode(maxAttempts);
            result = result * 31 + Long.hashCode(handshakeTimeoutMs);
            result = result * 31 + Long.hashCode(idleWhenWaitingMs);
            result = result * 31 + Long.hashCode(idleMs);
            result = result * 31 + Long.hashCode(backoffMs);
            result = result * 31 + Long.hashCode(restMs);
            return result * 31 + Integer.hashCode(maxLinks);
        }

        @Override
        public String toString() {
            return "Limits(maxConnections=" + maxConnections + ", maxAttempts=" + maxAttempts
                    + ", handshakeTimeoutMs=" + handshakeTimeoutMs + ", idleWhenWaitingMs="
                    + idleWhenWaitingMs + ", idleMs=" + idleMs + ", backoffMs=" + backoffMs
                    + ", restMs=" + restMs + ", maxLinks=" + maxLinks + ")";
        }
    }

    /**
     * True only while linkCount is strictly below maxLinks: with maxLinks 4, a count of 3 passes
     * and 4 does not.
     */
    public final boolean withinLinkLimit(int linkCount, Limits limits) {
        Intrinsics.checkNotNullParameter(limits, "limits");
        return linkCount < limits.getMaxLinks();
    }

    public static final class Peer {
        private final String address;
        /**
         * Primary sort key in priorityOrder; a lower tier is dialed first.
         */
        private final int tier;
        /**
         * Second sort key; a higher level is dialed first when tiers tie.
         */
        private final int bucketLevel;
        private final int attempts;
        private final long firstSeen;
        /**
         * Once true, isDialable rejects the peer whatever its other fields are.
         */
        private final boolean exchanged;
        private final boolean connecting;
        /**
         * Earliest wall-clock time at which a dial is allowed. isDialable accepts it when nowMs is
         * equal to or later than it.
         */
        private final long nextAttemptAt;

        public Peer(String address, int tier, int bucketLevel, int attempts, long firstSeen, boolean exchanged,
                boolean connecting, long nextAttemptAt) {
            Intrinsics.checkNotNullParameter(address, "address");
            this.address = address;
            this.tier = tier;
            this.bucketLevel = bucketLevel;
            this.attempts = attempts;
            this.firstSeen = firstSeen;
            this.exchanged = exchanged;
            this.connecting = connecting;
            this.nextAttemptAt = nextAttemptAt;
        }

        public final String getAddress() { return address; }
        public final int getAttempts() { return attempts; }
        public final int getBucketLevel() { return bucketLevel; }
        public final boolean getConnecting() { return connecting; }
        public final boolean getExchanged() { return exchanged; }
        public final long getFirstSeen() { return firstSeen; }
        public final long getNextAttemptAt() { return nextAttemptAt; }
        public final int getTier() { return tier; }

        /**
         * Every field takes part, so two snapshots of the same address are unequal if any counter
         * or flag differs.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Peer)) return false;
            Peer o = (Peer) other;
            if (!Intrinsics.areEqual(address, o.address)) return false;
            if (tier != o.tier) return false;
            if (bucketLevel != o.bucketLevel) return false;
            if (attempts != o.attempts) return false;
            if (firstSeen != o.firstSeen) return false;
            if (exchanged != o.exchanged) return false;
            if (connecting != o.connecting) return false;
            return nextAttemptAt == o.nextAttemptAt;
        }

        @Override
        public int hashCode() {
            int result = address.hashCode();
            result = result * 31 + Integer.hashCode(tier);
            result = result * 31 + Integer.hashCode(bucketLevel);
            result = result * 31 + Integer.hashCode(attempts);
            result = result * 31 + Long.hashCode(firstSeen);
            result = result * 31 + Boolean.hashCode(exchanged);
            result = result * 31 + Boolean.hashCode(connecting);
            return result * 31 + Long.hashCode(nextAttemptAt);
        }

        @Override
        public String toString() {
            return "PeerView(address=" + address + ", tier=" + tier + ", bucketLevel=" + bucketLevel
                    + ", attempts=" + attempts + ", firstSeen=" + firstSeen + ", exchanged="
                    + exchanged + ", connecting=" + connecting + ", nextAttemptAt=" + nextAttemptAt + ")";
        }
    }

    // One open link. `secure` = handshake done; `lastActivityAt` = last activity on the
    // link, so idle links can be released.
    public static final class Link {
        private final String address;
        private final boolean secure;
        /**
         * The handshake timeout in plan is measured from this time.
         */
        private final long openedAt;
        /**
         * Base of the idle measure for secured links in plan.
         */
        private final long lastActivityAt;
        /**
         * A busy secured link survives the idleWhenWaitingMs cutoff but is still released past
         * idleMs.
         */
        private final boolean busy;

        public Link(String address, boolean secure, long openedAt, long lastActivityAt, boolean busy) {
            Intrinsics.checkNotNullParameter(address, "address");
            this.address = address;
            this.secure = secure;
            this.openedAt = openedAt;
            this.lastActivityAt = lastActivityAt;
            this.busy = busy;
        }

        public final String getAddress() { return address; }
        public final boolean getBusy() { return busy; }
        public final long getLastActivityAt() { return lastActivityAt; }
        public final long getOpenedAt() { return openedAt; }
        public final boolean getSecure() { return secure; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Link)) return false;
            Link o = (Link) other;
            if (!Intrinsics.areEqual(address, o.address)) return false;
            if (secure != o.secure) return false;
            if (openedAt != o.openedAt) return false;
            if (lastActivityAt != o.lastActivityAt) return false;
            return busy == o.busy;
        }

        @Override
        public int hashCode() {
            int result = address.hashCode();
            result = result * 31 + Boolean.hashCode(secure);
            result = result * 31 + Long.hashCode(openedAt);
            result = result * 31 + Long.hashCode(lastActivityAt);
            return result * 31 + Boolean.hashCode(busy);
        }

        @Override
        public String toString() {
            return "SessionView(address=" + address + ", secure=" + secure + ", openedAt=" + openedAt
                    + ", lastActivityAt=" + lastActivityAt + ", busy=" + busy + ")";
        }
    }

    /**
     * Output of plan, three address lists: links to close because their handshake timed out,
     * secured links to close for being idle, and peers to dial in priority order.
     */
    public static final class Plan {
        private final List<String> timedOut;
        private final List<String> released;
        private final List<String> dial;

        public Plan(List<String> timedOut, List<String> released, List<String> dial) {
            Intrinsics.checkNotNullParameter(timedOut, "timedOut");
            Intrinsics.checkNotNullParameter(released, "released");
            Intrinsics.checkNotNullParameter(dial, "dial");
            this.timedOut = timedOut;
            this.released = released;
            this.dial = dial;
        }

        public final List<String> getDial() { return dial; }
        public final List<String> getReleased() { return released; }
        public final List<String> getTimedOut() { return timedOut; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Plan)) return false;
            Plan o = (Plan) other;
            if (!Intrinsics.areEqual(timedOut, o.timedOut)) return false;
            if (!Intrinsics.areEqual(released, o.released)) return false;
            return Intrinsics.areEqual(dial, o.dial);
        }

        @Override
        public int hashCode() {
            int result = timedOut.hashCode();
            result = result * 31 + released.hashCode();
            return result * 31 + dial.hashCode();
        }

        @Override
        public String toString() {
            return "Plan(timedOut=" + timedOut + ", released=" + released + ", dial=" + dial + ")";
        }
    }

    /**
     * Result of nextRetry: the attempt count to store (0 after a rest) and the next allowed dial
     * time.
     */
    public static final class Retry {
        private final int attempts;
        private final long nextAttemptAt;

        public Retry(int attempts, long nextAttemptAt) {
            this.attempts = attempts;
            this.nextAttemptAt = nextAttemptAt;
        }

        public final int getAttempts() { return attempts; }
        public final long getNextAttemptAt() { return nextAttemptAt; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Retry)) return false;
            Retry o = (Retry) other;
            if (attempts != o.attempts) return false;
            return nextAttemptAt == o.nextAttemptAt;
        }

        @Override
        public int hashCode() {
            int result = Integer.hashCode(attempts);
            return result * 31 + Long.hashCode(nextAttemptAt);
        }

        @Override
        public String toString() {
            return "Retry(attempts=" + attempts + ", nextAttemptAt=" + nextAttemptAt + ")";
        }
    }

    /**
     * With backoffMs 1000 and maxAttempts 5: attempts 1 gives now + 1000, 2 gives now + 2000, and
     * 4 gives now + 8000. At attempts 5 the count resets to 0 and the time becomes now + restMs.
     * Attempts of 0 or below clamp to shift 0, so the delay is one backoffMs.
     */
    public final Retry nextRetry(int attempts, long nowMs, Limits limits) {
        Intrinsics.checkNotNullParameter(limits, "limits");
        if (attempts >= limits.getMaxAttempts()) {
            return new Retry(0, nowMs + limits.getRestMs());
        }
        int n = attempts - 1;
        // Exponential backoff, doubling at most four times.
        int shift = RangesKt.coerceIn(n, 0, 4);
        // Shifting 1L keeps the multiplier in long arithmetic; at shift 4 the delay is 16 ×
        // backoffMs.
        return new Retry(attempts, nowMs + limits.getBackoffMs() * (1L << shift));
    }

    /**
     * All five must hold: not exchanged, no dial under way, fewer than maxAttempts attempts,
     * nextAttemptAt reached, and address not in busy. plan passes in-flight dials plus link
     * addresses as busy.
     */
    public final boolean isDialable(Peer peer, long nowMs, Set busy, Limits limits) {
        Intrinsics.checkNotNullParameter(peer, "peer");
        Intrinsics.checkNotNullParameter(busy, "busy");
        Intrinsics.checkNotNullParameter(limits, "limits");
        return !peer.getExchanged() && !peer.getConnecting() && peer.getAttempts() < limits.getMaxAttempts()
                && nowMs >= peer.getNextAttemptAt() && !busy.contains(peer.getAddress());
    }

    /**
     * peers and links are each walked several times. force makes timeouts and idle releases be
     * checked even when no peer is dialable.
     */
    public final Plan plan(Collection peers, Collection links, Set inFlight, long nowMs, Limits limits,
            boolean force) {
        Intrinsics.checkNotNullParameter(peers, "peers");
        Intrinsics.checkNotNullParameter(links, "links");
        Intrinsics.checkNotNullParameter(inFlight, "inFlight");
        Intrinsics.checkNotNullParameter(limits, "limits");
        // Merging in-flight dials with every link address keeps a peer that is already connected
        // or being dialed out of the candidates.
        HashSet inUse = new HashSet(inFlight);
        Iterator linkIt = links.iterator();
        while (linkIt.hasNext()) {
            Link link = (Link) linkIt.next();
            inUse.add(link.getAddress());
        }

        ArrayList candidates = new ArrayList();
        Iterator peerIt = peers.iterator();
        while (peerIt.hasNext()) {
            Peer peer = (Peer) peerIt.next();
            if (instance.isDialable(peer, nowMs, inUse, limits)) {
                candidates.add(peer);
            }
        }
        // Without force and with no candidates, the shared empty plan is returned. In that case
        // timeouts and idle releases are not checked at all.
        if (!force && candidates.isEmpty()) {
            return emptyPlan;
        }

        ArrayList timedOutLinks = new ArrayList();
        Iterator linkIt2 = links.iterator();
        while (linkIt2.hasNext()) {
            Link link = (Link) linkIt2.next();
            // The comparison is strict: with a 5000 ms timeout, a link opened 5000 ms ago is kept
            // and one opened 5001 ms ago times out. Secured links never time out here.
            if (!link.getSecure() && nowMs - link.getOpenedAt() > limits.getHandshakeTimeoutMs()) {
                timedOutLinks.add(link);
            }
        }
        ArrayList timedOutAddrs = new ArrayList(CollectionsKt.collectionSizeOrDefault(timedOutLinks, 10));
        Iterator timedOutIt = timedOutLinks.iterator();
        while (timedOutIt.hasNext()) {
            Link link = (Link) timedOutIt.next();
            timedOutAddrs.add(link.getAddress());
        }

        // When candidates are waiting, idleWhenWaitingMs replaces idleMs as the cutoff for
        // non-busy links.
        long idleCutoff = candidates.isEmpty() ? limits.getIdleMs() : limits.getIdleWhenWaitingMs();
        ArrayList securedLinks = new ArrayList();
        Iterator linkIt3 = links.iterator();
        while (linkIt3.hasNext()) {
            Link link = (Link) linkIt3.next();
            if (link.getSecure()) {
                securedLinks.add(link);
            }
        }
        ArrayList releasedLinks = new ArrayList();
        Iterator securedIt = securedLinks.iterator();
        while (securedIt.hasNext()) {
            Link link = (Link) securedIt.next();
            long idle = nowMs - link.getLastActivityAt();
            // Non-busy links go once idle time exceeds idleCutoff; busy ones go only past idleMs.
            // Example: idleMs 60000, idleWhenWaitingMs 10000, candidates waiting. A link idle for
            // 15000 ms is released if not busy and kept if busy. Any link idle over 60000 ms is
            // released.
            if ((idle > idleCutoff && !link.getBusy()) || idle > limits.getIdleMs()) {
                releasedLinks.add(link);
            }
        }
        ArrayList released = new ArrayList(CollectionsKt.collectionSizeOrDefault(releasedLinks, 10));
        Iterator releasedIt = releasedLinks.iterator();
        while (releasedIt.hasNext()) {
            Link link = (Link) releasedIt.next();
            released.add(link.getAddress());
        }

        // Addresses that this plan closes. Every link whose address is in the set is left out of
        // the open count, including other links that share that address.
        HashSet goneSet = new HashSet(timedOutAddrs);
        goneSet.addAll(released);
        int openLinks = 0;
        if (!links.isEmpty()) {
            Iterator linkIt4 = links.iterator();
            while (linkIt4.hasNext()) {
                Link link = (Link) linkIt4.next();
                if (goneSet.contains(link.getAddress())) {
                    continue;
                }
                openLinks++;
                // Guards the count against wrapping past Integer.MAX_VALUE.
                if (openLinks < 0) {
                    CollectionsKt.throwCountOverflow();
                }
            }
        }

        // In-flight dials use up slots as well. Example: maxConnections 3, two links with one of
        // them released, and one dial in flight gives 3 − (1 + 1) = 1 free slot.
        int capacity = limits.getMaxConnections() - (openLinks + inFlight.size());
        List dial;
        // A zero or negative result means no dials, though timeouts and releases are still
        // returned.
        if (capacity <= 0) {
            dial = CollectionsKt.emptyList();
        } else {
            // Candidates are sorted by priorityOrder and the first capacity of them are taken. If
            // there are fewer candidates than free slots, all of them are dialed.
            List top = CollectionsKt.take(CollectionsKt.sortedWith(candidates, priorityOrder), capacity);
            ArrayList mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(top, 10));
            Iterator topIt = top.iterator();
            while (topIt.hasNext()) {
                Peer peer = (Peer) topIt.next();
                mapped.add(peer.getAddress());
            }
            dial = mapped;
        }
        return new Plan(timedOutAddrs, released, dial);
    }

    /**
     * Single instance returned by the early exit when nothing is waiting and force is off.
     */
    private static final Plan emptyPlan = new Plan(CollectionsKt.emptyList(), CollectionsKt.emptyList(),
            CollectionsKt.emptyList());

    // Lower tier first, then higher bucket level, fewer attempts, earliest first seen.
    private static final Comparator priorityOrder = ComparisonsKt.<Peer>compareBy(
            it -> PeerScheduler.tierKey(it),
            it -> PeerScheduler.negatedBucketKey(it),
            it -> PeerScheduler.attemptsKey(it),
            it -> PeerScheduler.firstSeenKey(it));

    /**
     * Each key is boxed so compareBy can compare keys in order. A later key is used only when all
     * earlier ones tie.
     */
    private static final Comparable tierKey(Peer it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getTier();
    }

    /**
     * Negating the level lets the ascending comparator put higher levels first: level 3 becomes
     * −3, which sorts before level 1 at −1.
     */
    private static final Comparable negatedBucketKey(Peer it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return -it.getBucketLevel();
    }

    /**
     * Third key: when tier and bucket level tie, the peer with fewer attempts is dialed first.
     */
    private static final Comparable attemptsKey(Peer it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getAttempts();
    }

    /**
     * Last key: the peer seen earliest comes first. Peers that tie on all four keys keep their
     * input order because the sort is stable.
     */
    private static final Comparable firstSeenKey(Peer it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getFirstSeen();
    }
}
