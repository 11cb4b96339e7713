package expo.modules.nearcore;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import org.bouncycastle.crypto.generators.SCrypt;

/**
 * Password-protected backup files.
 *
 * Format v2: { app, v, kdf, n, r, p, salt, iv, data }  (base64, standard alphabet, padded, no line wraps)
 * AES-256-GCM keys come from scrypt(N=32768, r=8, p=1). Cost parameters are range-checked on decrypt,
 * because a tampered file could otherwise ask for a huge scrypt allocation before the auth tag is checked.
 */
public final class BackupCrypto {

    /**
     * The private constructor keeps this the only instance.
     */
    public static final BackupCrypto INSTANCE = new BackupCrypto();

    /// Thrown when a file is not a supported Ahoy backup or the password is wrong.
    public static final class WrongPasswordException extends Exception {
        public WrongPasswordException() {
            super("wrong password, or the file is not an Ahoy backup");
        }
    }

    /** Encrypts [payload] with [password] into the shared JSON format, returned as a string. */
    public final String encrypt(String password, String payload) {
        try {
            // Length counts UTF-16 chars, not bytes. The exception is thrown inside the try and
            // leaves unchanged through sneakyThrow.
            if (password.length() < 8) {
                throw new IllegalArgumentException("a backup password has to be at least 8 characters");
            }
            // A fresh salt gives a fresh key per backup, and a fresh 12-byte IV means no IV is
            // reused under one key, which GCM requires.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag is appended by doFinal, so "data" holds the ciphertext plus 16 tag
            // bytes.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));

            JSONObject root = new JSONObject();
            root.put("app", "ahoy");
            root.put("v", 2);
            root.put("kdf", "scrypt");
            // These are the values deriveKey uses, because decrypt derives its key from the values
            // recorded here.
            root.put("n", SCRYPT_N);
            root.put("r", SCRYPT_R);
            root.put("p", SCRYPT_P);
            root.put("salt", encodeBase64(salt));
            root.put("iv", encodeBase64(iv));
            root.put("data", encodeBase64(sealed));
            // Indentation is harmless, since decrypt trims and parses the text.
            return root.toString(2);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /// Scrypt cost parameters used for new backups.
    private static final int SCRYPT_N = 32768, SCRYPT_R = 8, SCRYPT_P = 1, SCRYPT_DKLEN = 32;

    /// Stretches [password] against [salt] into an AES-256 key with scrypt.
    private SecretKeySpec deriveKey(String password, byte[] salt) {
        // The password is hashed as UTF-8 bytes and decrypt encodes it the same way. A DKLEN of 32
        // bytes gives a 256-bit key.
        byte[] raw = SCrypt.generate(password.getBytes(java.nio.charset.StandardCharsets.UTF_8), salt, SCRYPT_N, SCRYPT_R, SCRYPT_P, SCRYPT_DKLEN);
        return new SecretKeySpec(raw, "AES");
    }

    /** Opens a backup file with [password]. Files older than v2 are returned as the trimmed text. */
    public final String decrypt(String password, String blob) {
        try {
            JSONObject root = new JSONObject(blob.trim());
            // A missing "v" counts as 1. Such files skip the password entirely but must still
            // parse as a JSON object, or the JSONException propagates.
            int v = root.optInt("v", 1);
            if (v < 2) return blob.trim();
            byte[] salt = decodeBase64(root.getString("salt"));
            byte[] iv = decodeBase64(root.getString("iv"));
            byte[] sealed = decodeBase64(root.getString("data"));
            int n = root.optInt("n", SCRYPT_N);
            int r = root.optInt("r", SCRYPT_R);
            // Defaults and upper bounds equal what encrypt writes, so its own files always pass
            // the check below. n must be a power of two: 16384 & 16383 == 0 passes, 30000 fails.
            int p = root.optInt("p", SCRYPT_P);
            // AES-GCM authenticates only after scrypt runs at the file's own cost params, so bound the
            // params this build will derive before deriving.
            if (n < 2 || n > SCRYPT_N || (n & (n - 1)) != 0 || r < 1 || r > SCRYPT_R || p < 1 || p > SCRYPT_P) {
                throw new IllegalArgumentException("backup cost parameters out of range");
            }

            byte[] key = SCrypt.generate(password.getBytes(java.nio.charset.StandardCharsets.UTF_8), salt, n, r, p, SCRYPT_DKLEN);
            SecretKeySpec aes = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128, iv));

            // getting here but blowing up at open time means the password was wrong
            byte[] opened;
            try {
                // A tampered file fails the tag check the same way as a wrong password, so both
                // surface as WrongPasswordException.
                opened = cipher.doFinal(sealed);
            } catch (Exception e) {
                throw new WrongPasswordException();
            }
            // Only bytes that passed the tag check are decoded.
            return new String(opened, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // Checked exceptions, WrongPasswordException included, reach the caller undeclared and
            // unwrapped.
            throw sneakyThrow(t);
        }
    }

    /** File contents by picked uri. */
    public final String readText(android.content.Context context, android.net.Uri uri) throws FileNotFoundException {
        java.io.InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) throw new IllegalStateException("could not read that file");
        // The whole file is read into memory, and the stream is closed even if reading throws.
        try (java.io.InputStream input = stream) {
            return new String(readBytes(input), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /// Writes [contents] to the device's Downloads directory and returns a human-readable location.
    /// Android 10+ goes through MediaStore.Downloads (IS_PENDING is cleared once the file is written);
    /// older Android uses the app's external Downloads dir, or the app's files dir when that is missing.
    /// @throws IllegalStateException if the file could not be created.
    public final String saveBackupFile(android.content.Context context, String contents) {
        try {
            // Locale.US keeps the digits ASCII on any device. With minute resolution, two saves in
            // the same minute get the same name.
            String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd-HHmm", java.util.Locale.US).format(new java.util.Date());
            String name = "ahoy-backup-" + stamp + ".json";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/json");
                // A pending entry stays hidden from other apps until it is cleared below.
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
                android.content.ContentResolver resolver = context.getContentResolver();
                android.net.Uri uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IllegalStateException("could not create the file");
                try (java.io.OutputStream stream = resolver.openOutputStream(uri)) {
                    if (stream == null) throw new IllegalArgumentException("Required value was null.");
                    stream.write(contents.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                // This is reached only after the stream has closed. If writing throws, the entry
                // stays pending.
                values.clear();
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return "Downloads/" + name;
            }

            // getExternalFilesDir returns null when shared storage is unavailable.
            File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) dir = context.getFilesDir();
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(contents.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // An absolute path here, unlike the relative "Downloads/" name returned on Android
            // 10+.
            return dir.getAbsolutePath() + "/" + name;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static String encodeBase64(byte[] bytes) {
        // NO_WRAP keeps each value a single line inside the JSON.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decodeBase64(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    /// Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so any Throwable passes through unchanged. The return type only lets
        // callers write "throw sneakyThrow(t)", because this never returns.
        throw (T) thrown;
    }

    private BackupCrypto() {}
}
