package app.near;

import app.nearby.KeyDerivation;
import app.nearby.EphemeralId;
import app.nearby.EphemeralKey;
import app.nearby.FrameException;
import app.nearby.FrameCodec;
import app.nearby.FrameReassembler;
import app.nearby.FrameSplitter;
import app.nearby.Hex;
import app.nearby.HandshakeState;
import app.nearby.Identity;
import app.nearby.Session;
import app.nearby.SafetyNumber;

import kotlin.TuplesKt;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the protocol self-checks and reports the results as JSON.
 */
public final class ProtocolSelfTest {

    public static final ProtocolSelfTest INSTANCE = new ProtocolSelfTest();

    private ProtocolSelfTest() {
    }

    /** Accumulates results so the JSON can be assembled at the end. */
    private static final class CheckLog {
        private int passed = 0;
        private int failed = 0;
        private final JSONArray results = new JSONArray();

        void record(String name, boolean passed, String detail)
                throws JSONException {
            if (passed) {
                this.passed++;
            } else {
                this.failed++;
            }
            JSONObject entry = new JSONObject()
                    .put("name", name)
                    .put("", passed);
            if (!detail.isEmpty()) entry.put("detail", detail);
            results.put(entry);
        }

        void compare(String name, String expected, String actual)
                throws JSONException {
            boolean matches = expected.equalsIgnoreCase(actual);
            record(name, matches, matches ? "" : "expected " + expected + ", got " + actual);
        }
    }

    /** Runs every check and returns the report as JSON. */
    public String runAll() {
        try {
            CheckLog log = new CheckLog();
            long started = System.currentTimeMillis();
            run("noise vector", log, ProtocolSelfTest::testNoiseVector);
            run("framing", log, ProtocolSelfTest::testFraming);
            run("hostile frames", log, ProtocolSelfTest::testHostileFrames);
            run("hostile sessions", log, ProtocolSelfTest::testHostileSessions);
            run("identity", log, ProtocolSelfTest::testIdentity);

            return new JSONObject()
                    .put("passed", log.passed)
                    .put("failed", log.failed)
                    .put("elapsedMs", System.currentTimeMillis() - started)
                    .put("results", log.results)
                    .toString();
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private interface Check {
        void run(CheckLog log) throws Exception;
    }

    private static void run(String name, CheckLog log, Check check) throws JSONException {
        try {
            check.run(log);
        } catch (Exception e) {
            log.record(name, false, "threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // —— fixed vectors ——

    /** hex(payload), hex(ciphertext) for the three messages, then one transport message. */
    private static final List<Pair<String, String>> NOISE_VECTORS = CollectionsKt.listOf(
            TuplesKt.to("", ""),
            TuplesKt.to("", ""),
            TuplesKt.to("", ""),
            TuplesKt.to("", ""));

    // —— framing ——

    private static void testFraming(CheckLog log) throws Exception {
        byte[] message = new byte[600];
        for (int i = 0; i < message.length; i++) message[i] = (byte) (i % 251);

        // Single frame, then a fragmented one, then two in a single delivery.
        // 48 and 32 are frame type bytes.
        FrameReassembler reassembler = new FrameReassembler();
        List<FrameCodec.ParsedFrame> single =
                reassembler.feed(FrameCodec.INSTANCE.encode((byte) 48, "hello".getBytes(Charsets.UTF_8), false));
        boolean singleOk = single.size() == 1
                && "hello".equals(new String(single.get(0).getPayload(), Charsets.UTF_8));
        log.record("single frame round-trips", singleOk, "");
        reassembler.reset();

        // Delivered in pieces.
        List<byte[]> chunks = FrameSplitter.INSTANCE.split((byte) 48, message, 23);
        boolean smallChunks = chunks.size() > 1;
        log.record("fragmenter splits at small MTU", smallChunks, chunks.size() + " chunks");
        boolean fitMtu = true;
        for (byte[] chunk : chunks) if (chunk.length > 20) fitMtu = false;
        Iterator<byte[]> sizes = chunks.iterator();
        if (!sizes.hasNext()) throw new NoSuchElementException();
        int largest = sizes.next().length;
        while (sizes.hasNext()) largest = Math.max(largest, sizes.next().length);
        log.record("every piece fits MTU 23 (20 bytes)", fitMtu, "largest " + largest);

        byte[] reassembled = null;
        for (byte[] chunk : chunks) {
            FrameCodec.ParsedFrame parsed = CollectionsKt.firstOrNull(reassembler.feed(chunk));
            if (parsed != null) reassembled = parsed.getPayload();
        }
        log.record("fragments reassemble exactly",
                reassembled != null && Arrays.equals(reassembled, message), "");

        reassembler.reset();
        byte[] multi = FrameCodec.INSTANCE.encode((byte) 32, new byte[]{0}, false);
        multi = ArraysKt.plus(multi,
                FrameCodec.INSTANCE.encode((byte) 48, "".getBytes(Charsets.UTF_8), false));
        int inOneDelivery = reassembler.feed(multi).size();
        log.record("two frames in one delivery", inOneDelivery == 2, "");

        // A partial frame yields nothing until it completes.
        reassembler.reset();
        byte[] full = FrameCodec.INSTANCE.encode((byte) 48, "split me".getBytes(Charsets.UTF_8), false);
        int afterFirstBytes = reassembler.feed(Arrays.copyOf(full, 4)).size();
        log.record("partial delivery yields nothing", afterFirstBytes == 0, "");
        int afterRest = reassembler.feed(Arrays.copyOfRange(full, 4, full.length)).size();
        log.record("completing delivery yields the frame", afterRest == 1, "");
    }

    /**
     * Bytes a hostile peer can send. None of these may crash the parser, and none
     * of them may be treated as a frame.
     */
    private static void testHostileFrames(CheckLog log) throws Exception {
        // Wrong version.
        checkRejectsFrame(log, "wrong protocol version",
                new byte[]{});

        // Claims a payload bigger than we allow.
        checkRejectsFrame(log, "length beyond the cap",
                new byte[]{});

        // Truncated inside the header.
        checkRejectsFrame(log, "truncated header",
                new byte[]{});

        // Header promises more body than is there.
        checkRejectsFrame(log, "length longer than the body",
                new byte[]{});

        // A continuation arrives on a different channel than the frame it continues.
        checkRejectsFrame(log, "interleaved fragmented frames",
                ArraysKt.plus(
                        FrameCodec.INSTANCE.encode((byte) 48, new byte[]{1}, true),
                        FrameCodec.INSTANCE.encode((byte) 32, new byte[]{2}, true)));

        // All zeroes.
        checkRejectsFrame(log, "all zeroes", new byte[64]);

        // A peer can never complete a frame, so fragments keep arriving. The cap
        // stops accepting bytes and drops the partial bytes.
        FrameReassembler never = new FrameReassembler();
        String outcome = "rejected";
        int totalBytes = 0;
        int fragments = 0;
        try {
            // Several times past the cap, so a cap that never fires is caught.
            byte[] fragment = new byte[256];
            java.util.Arrays.fill(fragment, (byte) 'A');
            for (int i = 0; i < 136; i++) {
                byte[] frame = FrameCodec.INSTANCE.encode((byte) 48, fragment, true);
                never.feed(frame);
                fragments++;
                totalBytes += fragment.length;
            }
            outcome = "grew to " + totalBytes + " bytes in " + fragments + " fragments";
        } catch (FrameException expected) {
            // Refusing the growth is the point.
        } catch (Exception e) {
            outcome = "CRASHED:" + e.getClass().getSimpleName();
        }
        log.record("unbounded fragmentation is stopped", "rejected".equals(outcome), outcome);
        // The cap has to stop the growth, not only eventually notice it.
        log.record("and it stops at the cap, not long past it", totalBytes <= FrameCodec.MAX_REASSEMBLED + 256, totalBytes + " bytes");

        // Drive a real handshake so there is a live session to attack.
        Identity alice = Identity.Companion.generate();
        Identity bob = Identity.Companion.generate();
        app.nearby.HandshakeState initiator = new app.nearby.HandshakeState(true, alice, null, null);
        app.nearby.HandshakeState responder = new app.nearby.HandshakeState(false, bob, null, null);
        responder.readMessage(initiator.writeMessage(null));
        initiator.readMessage(responder.writeMessage(null));
        responder.readMessage(initiator.writeMessage(null));
        Session initiatorSession = initiator.getSession();
        Session responderSession = responder.getSession();
        if (initiatorSession != null && responderSession != null) {
            byte[] goodCipher = initiatorSession.getSendState().encrypt("secret".getBytes(Charsets.UTF_8), null);

            // Flip one bit.
            byte[] tampered = Arrays.copyOf(goodCipher, goodCipher.length);
            tampered[tampered.length - 1] ^= 1;
            String tamperResult;
            try {
                responderSession.getReceiveState().decrypt(tampered, null);
                tamperResult = "ACCEPTED";
            } catch (Exception e) {
                tamperResult = "rejected";
            }
            log.record("tampered ciphertext is rejected", "rejected".equals(tamperResult), tamperResult);
        } else {
            log.record("live handshake completes", false, "");
        }

        // None of these may crash the parser, whatever bytes they contain.
        int fuzzFailures = 0;
        for (int i = 0; i < 500; i++) {
            try {
                FrameReassembler fresh = new FrameReassembler();
                fresh.feed(KeyDerivation.INSTANCE.randomBytes(i % 96 + 1));
            } catch (FrameException expected) {
                // Refusing random bytes is the point.
            } catch (Exception e) {
                fuzzFailures++;
            }
        }
        log.record("500 random inputs never crash the parser", fuzzFailures == 0,
                fuzzFailures + " crashes");
    }

    private static void checkRejectsFrame(CheckLog log, String name, byte[] bytes)
            throws JSONException {
        FrameReassembler reassembler = new FrameReassembler();
        String outcome = "rejected";
        try {
            List<FrameCodec.ParsedFrame> frames = reassembler.feed(bytes);
            outcome = frames.isEmpty() ? "ignored" : "ACCEPTED";
        } catch (FrameException e) {
            // A refused frame is just as fine.
        } catch (Exception e) {
            outcome = "CRASHED:" + e.getClass().getSimpleName();
        }
        // "ignored" is acceptable for bytes that simply never complete a frame. What is
        // never acceptable is to treat them as a valid frame, or to crash.
        log.record(name, "rejected".equals(outcome) || "ignored".equals(outcome), outcome);
    }

    // —— sessions ——

    /**
     * A transport session has to reject everything that is not the next message.
     * Replaying a message, skipping one, or reading someone else's ciphertext has to fail.
     */
    private static void testHostileSessions(CheckLog log) throws Exception {
        Session[] pair = newSessionPair();
        if (pair == null) {
            log.record("live handshake completes", false, "");
            return;
        }
        Session a = pair[0];
        Session b = pair[1];

        byte[] m1 = a.getSendState().encrypt("hello".getBytes(Charsets.UTF_8), null);
        String first = new String(
                b.getReceiveState().decrypt(Arrays.copyOf(m1, m1.length), null), Charsets.UTF_8);
        log.record("a message decrypts once", "hello".equals(first), first);
        expectRejected(log, "the same message replayed is rejected",
                () -> b.getReceiveState().decrypt(Arrays.copyOf(m1, m1.length), null));

        // A skipped message has to break the chain.
        pair = newSessionPair();
        if (pair == null) return;
        Session send = pair[0];
        Session recv = pair[1];
        send.getSendState().encrypt("one".getBytes(Charsets.UTF_8), null);         // lost in transit
        byte[] m2 = send.getSendState().encrypt("two".getBytes(Charsets.UTF_8), null);
        expectRejected(log, "a skipped message breaks the chain",
                () -> recv.getReceiveState().decrypt(m2, null));

        // A session cannot read what it sent.
        pair = newSessionPair();
        if (pair == null) return;
        Session party = pair[0];
        byte[] own = party.getSendState().encrypt("echo".getBytes(Charsets.UTF_8), null);
        expectRejected(log, "a session cannot decrypt its own ciphertext",
                () -> party.getReceiveState().decrypt(own, null));

        // A truncated ciphertext, and an empty one.
        pair = newSessionPair();
        if (pair == null) return;
        Session sender = pair[0];
        Session receiver = pair[1];
        byte[] good = sender.getSendState().encrypt("a longer message".getBytes(Charsets.UTF_8), null);
        byte[] truncated = Arrays.copyOf(good, good.length - 1);
        expectRejected(log, "a truncated ciphertext is rejected",
                () -> receiver.getReceiveState().decrypt(truncated, null));
        expectRejected(log, "an empty ciphertext is rejected",
                () -> receiver.getReceiveState().decrypt(new byte[0], null));

        // A session built from our keys only matches a peer that holds them.
        Session[] ourPair = newSessionPair();
        if (ourPair == null) return;
        Session[] strangerPair = newSessionPair();
        if (strangerPair == null) return;
        Session ours = ourPair[0];
        Session stranger = strangerPair[1];
        byte[] fromUs = ours.getSendState().encrypt("".getBytes(Charsets.UTF_8), null);
        expectRejected(log, "a stranger's session cannot read it",
                () -> stranger.getReceiveState().decrypt(fromUs, null));
    }

    private static void expectRejected(CheckLog log, String name, Action action)
            throws JSONException {
        String outcome;
        try {
            action.run();
            outcome = "ACCEPTED";
        } catch (Exception e) {
            outcome = "rejected";
        }
        log.record(name, "rejected".equals(outcome), outcome);
    }

    private interface Action {
        void run() throws Exception;
    }

    private static Session[] newSessionPair() throws Exception {
        Identity alice = Identity.Companion.generate();
        Identity bob = Identity.Companion.generate();
        app.nearby.HandshakeState initiator = new app.nearby.HandshakeState(true, alice, null, null);
        app.nearby.HandshakeState responder = new app.nearby.HandshakeState(false, bob, null, null);
        responder.readMessage(initiator.writeMessage(null));
        initiator.readMessage(responder.writeMessage(null));
        responder.readMessage(initiator.writeMessage(null));
        Session initiatorSession = initiator.getSession();
        Session responderSession = responder.getSession();
        if (initiatorSession == null || responderSession == null) return null;
        return new Session[]{initiatorSession, responderSession};
    }

    // —— identity ——

    /**
     * The NEAR ID has to always be the same for one seed, different across seeds,
     * and must not reveal the seed. The beacon token has to change with the time.
     */
    private static void testIdentity(CheckLog log) throws JSONException {
        byte[] seed = new byte[32];
        for (int i = 0; i < seed.length; i++) seed[i] = (byte) (i * 7 + 3);

        Identity a = Identity.Companion.fromSeed(seed);
        Identity b = Identity.Companion.fromSeed(Arrays.copyOf(seed, seed.length));
        log.compare("the same seed gives the same NEAR ID", a.getNearId(), b.getNearId());
        log.compare("the same seed gives the same public key",
                app.nearby.Hex.toHex(a.getPublicKey()), app.nearby.Hex.toHex(b.getPublicKey()));

        byte[] other = new byte[32];
        for (int i = 0; i < other.length; i++) other[i] = (byte) (i * 7 + 4);
        Identity c = Identity.Companion.fromSeed(other);
        log.record("a different seed gives a different identity",
                !a.getNearId().equals(c.getNearId()), c.getNearId());

        log.record("the NEAR ID is 8 bytes of hex",
                a.getNearId().length() == 16, a.getNearId());

        // The NEAR ID must not contain the seed.
        log.record("the seed is not recoverable from the NEAR ID",
                !a.getNearId().contains(app.nearby.Hex.toHex(Arrays.copyOf(seed, 4))),
                a.getNearId());

        // fromSeed on a short seed has to fail loudly, not quietly produce a key from
        // a truncated seed.
        String shortResult;
        try {
            Identity.Companion.fromSeed(new byte[31]);
            shortResult = "ACCEPTED";
        } catch (Exception e) {
            shortResult = "rejected";
        }
        log.record("a short seed is rejected", "rejected".equals(shortResult), shortResult);

        // The beacon token has to change with the time, and has to be the same for
        // everything inside one rotation interval.
        EphemeralId eph = EphemeralId.INSTANCE;
        long epoch = eph.epochOf(System.currentTimeMillis());
        byte[] t1 = eph.computeId(epoch);
        byte[] t2 = eph.computeId(epoch + 1);
        byte[] t3 = eph.computeId(epoch + 24 * 4);  // a day later

        log.record("the beacon token is 4 bytes", t1.length == 4, String.valueOf(t1.length));
        log.record("it changes at the next rotation", !Arrays.equals(t1, t2),
                app.nearby.Hex.toHex(t1));
        log.record("and a day later", !Arrays.equals(t1, t3),
                app.nearby.Hex.toHex(t3));
        log.record("the same epoch always gives the same token",
                Arrays.equals(eph.computeId(epoch), t1), "");

        // The token must not be a slice of the identity key or of the NEAR ID.
        log.record("the token is not a slice of the identity key",
                !app.nearby.Hex.toHex(a.getPublicKey()).contains(app.nearby.Hex.toHex(t1))
                        && !a.getNearId().contains(app.nearby.Hex.toHex(t1)), "");
    }

    // —— the Noise vector ——

    private static void testNoiseVector(CheckLog log) throws Exception {
        byte[] prologue = Hex.fromHex("");
        Identity initiator = Identity.Companion.fromSeed(Hex.fromHex(""));
        Identity responder = Identity.Companion.fromSeed(Hex.fromHex(""));

        // The ephemeral keys are fixed too, so the vector is fully deterministic.
        app.nearby.HandshakeState handshakeInitiator =
                new app.nearby.HandshakeState(true, initiator, prologue,
                        EphemeralKey.Companion.fromPrivateKey(Hex.fromHex("")));
        app.nearby.HandshakeState handshakeResponder =
                new app.nearby.HandshakeState(false, responder, prologue,
                        EphemeralKey.Companion.fromPrivateKey(Hex.fromHex("")));

        // Drive message by message so each one is checked against the vector, not only
        // the end result.
        byte[] msg1 = handshakeInitiator.writeMessage(Hex.fromHex(NOISE_VECTORS.get(0).getFirst()));
        log.compare("noise msg1 ciphertext", NOISE_VECTORS.get(0).getSecond(), Hex.toHex(msg1));
        log.compare("noise msg1 payload", NOISE_VECTORS.get(0).getFirst(),
                Hex.toHex(handshakeResponder.readMessage(Hex.fromHex(NOISE_VECTORS.get(0).getSecond()))));

        byte[] msg2 = handshakeResponder.writeMessage(Hex.fromHex(NOISE_VECTORS.get(1).getFirst()));
        log.compare("noise msg2 ciphertext", NOISE_VECTORS.get(1).getSecond(), Hex.toHex(msg2));
        log.compare("noise msg2 payload", NOISE_VECTORS.get(1).getFirst(),
                Hex.toHex(handshakeInitiator.readMessage(Hex.fromHex(NOISE_VECTORS.get(1).getSecond()))));

        byte[] msg3 = handshakeInitiator.writeMessage(Hex.fromHex(NOISE_VECTORS.get(2).getFirst()));
        log.compare("noise msg3 ciphertext", NOISE_VECTORS.get(2).getSecond(), Hex.toHex(msg3));
        log.compare("noise msg3 payload", NOISE_VECTORS.get(2).getFirst(),
                Hex.toHex(handshakeResponder.readMessage(Hex.fromHex(NOISE_VECTORS.get(2).getSecond()))));

        Session initiatorSession = handshakeInitiator.getSession();
        Session responderSession = handshakeResponder.getSession();
        log.record("handshake completed on both sides",
                initiatorSession != null && responderSession != null, "");

        if (initiatorSession != null && responderSession != null) {
            // Each side's view of the other.
            log.compare("handshake hash (initiator)", "",
                    Hex.toHex(initiatorSession.getHandshakeHash()));
            log.compare("handshake hash (responder)", "",
                    Hex.toHex(responderSession.getHandshakeHash()));

            log.compare("initiator learned responder static",
                    Hex.toHex(Identity.Companion.fromSeed(Hex.fromHex("")).getPublicKey()),
                    Hex.toHex(initiatorSession.getPeerStaticKey()));
            log.compare("responder learned initiator static",
                    Hex.toHex(Identity.Companion.fromSeed(Hex.fromHex("")).getPublicKey()),
                    Hex.toHex(responderSession.getPeerStaticKey()));

            log.record("peers agree on each other's NEAR ID",
                    initiatorSession.getPeerId().equals(responder.getNearId())
                            && responderSession.getPeerId().equals(initiator.getNearId()), "");

            // Both sides have to compute the same safety number.
            String libI = SafetyNumber.INSTANCE.compute(
                    Identity.Companion.fromSeed(Hex.fromHex("")).getPublicKey(),
                    initiatorSession.getPeerStaticKey());
            String libR = SafetyNumber.INSTANCE.compute(
                    Identity.Companion.fromSeed(Hex.fromHex("")).getPublicKey(),
                    responderSession.getPeerStaticKey());
            log.compare("safety numbers agree on both sides", libI, libR);
            log.record("safety number is five groups of four",
                    new Regex("").matches(libI), libI);

            // And it has to differ between a genuine peer and an impostor holding
            // different keys.
            String libForImpostor = SafetyNumber.INSTANCE.compute(
                    Identity.Companion.fromSeed(Hex.fromHex("")).getPublicKey(),
                    Identity.Companion.fromSeed(Hex.fromHex(StringsKt.repeat("01", 32)))
                            .getPublicKey());
            log.record("a different peer gives a different safety number",
                    !libForImpostor.equals(libI), libForImpostor);

            // Transport encryption. The responder sends, the initiator receives.
            byte[] transportCipher = responderSession.getSendState()
                    .encrypt(Hex.fromHex(NOISE_VECTORS.get(3).getFirst()), null);
            log.compare("transport msg ciphertext", NOISE_VECTORS.get(3).getSecond(), Hex.toHex(transportCipher));

            byte[] transportPlain = initiatorSession.getReceiveState()
                    .decrypt(Hex.fromHex(NOISE_VECTORS.get(3).getSecond()), null);
            log.compare("transport msg decrypts", NOISE_VECTORS.get(3).getFirst(),
                    Hex.toHex(transportPlain));
        }
    }
}
