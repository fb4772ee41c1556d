/*
 * Exposes two Tauri commands that turn text into an iv and ciphertext pair and back through
 * KeystoreCipher. encrypt takes the plain string as UTF-8 bytes and resolves with
 * Base64Text-encoded iv and ct. decrypt takes those two strings back and resolves with the
 * recovered text. A failure inside either command's try block is logged by exception type only and
 * rejected with a fixed message.
 */
package com.lorrovik.pedot.gitlalchemy;

import android.app.Activity;
import android.util.Log;

import app.tauri.annotation.Command;
import app.tauri.annotation.InvokeArg;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.nio.charset.StandardCharsets;

/**
 * Tauri commands that seal and open text with {@link KeystoreCipher}.
 */
@TauriPlugin
public final class SecureStorePlugin extends Plugin {

    public SecureStorePlugin(Activity activity) {
        super(activity);
    }

    /**
     * Filled by parseArgs from the decrypt payload; a missing iv or ct leaves its field null until
     * its getter is called.
     */
    @InvokeArg
    public static final class SealedArgs {
        public String iv;
        public String ct;

        /**
         * Throws when the caller sent no iv; decrypt calls it inside its try, so the call ends as
         * a rejection, not a crash.
         */
        public final String getIv() {
            String value = iv;
            if (value == null) throw new IllegalStateException("lateinit property iv has not been initialized");
            return value;
        }

        public final void setIv(String value) {
            iv = value;
        }

        public final String getCt() {
            String value = ct;
            if (value == null) throw new IllegalStateException("lateinit property ct has not been initialized");
            return value;
        }

        public final void setCt(String value) {
            ct = value;
        }
    }

    @InvokeArg
    public static final class PlainArgs {
        public String plain;

        /**
         * Throws when no plain was sent; encrypt reads it inside its try, so that case is rejected
         * as "Could not encrypt".
         */
        public final String getPlain() {
            String value = plain;
            if (value == null) throw new IllegalStateException("lateinit property plain has not been initialized");
            return value;
        }

        public final void setPlain(String value) {
            plain = value;
        }
    }

    @Command
    public final void decrypt(Invoke invoke) {
        // parseArgs runs before the try, so an exception it raises is not turned into the "Could
        // not decrypt" rejection.
        SealedArgs args = invoke.parseArgs(SealedArgs.class);
        try {
            byte[] plain = KeystoreCipher.INSTANCE.decrypt(new Sealed(
                    Base64Text.decode(args.getIv()),
                    Base64Text.decode(args.getCt())
            ));
            // Bytes are read back as UTF-8, matching encrypt's getBytes(UTF_8), so a string
            // round-trips unchanged.
            invoke.resolve(new JSObject().put("plain", new String(plain, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Only the exception's simple class name is logged, so its message text does not reach
            // the log.
            Log.w("SecureStorePlugin", "Could not decrypt: " + e.getClass().getSimpleName());
            invoke.reject("Could not decrypt");
        }
    }

    @Command
    public final void encrypt(Invoke invoke) {
        PlainArgs args = invoke.parseArgs(PlainArgs.class);
        try {
            Sealed sealed = KeystoreCipher.INSTANCE.encrypt(args.getPlain().getBytes(StandardCharsets.UTF_8));
            // The result also carries v = 2; decrypt reads back only iv and ct.
            invoke.resolve(new JSObject()
                    .put("v", 2)
                    .put("iv", Base64Text.encode(sealed.iv))
                    .put("ct", Base64Text.encode(sealed.ciphertext)));
        } catch (Exception e) {
            Log.w("SecureStorePlugin", "Could not encrypt: " + e.getClass().getSimpleName());
            invoke.reject("Could not encrypt");
        }
    }

    public static final class Companion {}
}
