/*
 * Receives a launch intent carrying a ticket, key, expiry, target id and address, checks the shape
 * of each value, and starts GameActivity in a fresh task with the same values plus a nonce
 * obtained from GameActivity. Both lifecycle entry points run the same forwarding step. Forwarding
 * happens only while a readiness handle from PoketicSelfUpdater is held open; without one, a toast
 * asks the user to retry. Whatever the outcome, the incoming extras are cleared and the activity
 * finishes.
 */
package com.evrivel.unreal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.Closeable;

public final class PoketicRuntimeHandoffActivity extends Activity {
    /**
     * Extra keys shared by the incoming and outgoing intents; the nonce key is only written, never
     * read from the incoming intent.
     */
    private static final String EXTRA_MARKER = "poketic_runtime_handoff";
    private static final String EXTRA_NONCE = "poketic_runtime_handoff_nonce";
    private static final String EXTRA_TICKET = "poketic_ue_ticket";
    private static final String EXTRA_KEY = "poketic_ue_key_base64";
    private static final String EXTRA_EXPIRES = "poketic_ue_expires_at";
    private static final String EXTRA_TARGET = "poketic_ue_target_server_id";
    private static final String EXTRA_ADDRESS = "poketic_ue_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forwardReviewedHandoff(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores this intent so that getIntent returns it rather than the intent that created the
        // activity.
        setIntent(intent);
        forwardReviewedHandoff(intent);
    }

    private void forwardReviewedHandoff(Intent incoming) {
        try {
            // Every early return below still runs the finally block, so each rejected input also
            // ends with cleared extras and a finished activity.
            if (incoming == null || !"recomp".equals(incoming.getStringExtra(EXTRA_MARKER))) return;
            String ticket = incoming.getStringExtra(EXTRA_TICKET);
            String key = incoming.getStringExtra(EXTRA_KEY);
            String expires = incoming.getStringExtra(EXTRA_EXPIRES);
            String target = incoming.getStringExtra(EXTRA_TARGET);
            String address = incoming.getStringExtra(EXTRA_ADDRESS);
            // The key must be 44 characters, which is the base64 length of 32 bytes; the expiry
            // must be 1 to 64 digits or T, Z, colon, plus, dot or hyphen; the address must be 3 to
            // 260 characters with no whitespace, slash, ?, # or @.
            if (!safeToken(ticket) || key == null || !key.matches("[A-Za-z0-9+/]{43}=")
                    || expires == null || !expires.matches("[0-9TtZz:+.\\-]{1,64}")
                    || !safeId(target) || address == null || address.length() < 3
                    || address.length() > 260 || address.matches(".*[\\s/?#@].*")) return;
            // The readiness handle is held open until the game activity has been started.
            try (Closeable readiness = consumeReviewedReadiness()) {
                if (readiness == null) return;
                String nonce = GameActivity.PoketicIssueRuntimeHandoffNonce();
                // Anything other than 43 URL-safe base64 characters aborts without starting the
                // game.
                if (nonce == null || !nonce.matches("[A-Za-z0-9_-]{43}")) return;
                Intent handoff = new Intent(Intent.ACTION_MAIN);
                handoff.setClassName(getPackageName(), "com.evrivel.unreal.GameActivity");
                // NEW_TASK combined with CLEAR_TASK makes GameActivity the root of a freshly
                // cleared task.
                handoff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                handoff.putExtra(EXTRA_MARKER, "recomp");
                handoff.putExtra(EXTRA_NONCE, nonce);
                handoff.putExtra(EXTRA_TICKET, ticket);
                handoff.putExtra(EXTRA_KEY, key);
                handoff.putExtra(EXTRA_EXPIRES, expires);
                handoff.putExtra(EXTRA_TARGET, target);
                handoff.putExtra(EXTRA_ADDRESS, address);
                startActivity(handoff);
            }
        } catch (Throwable ignored) {
            // Fail closed without retaining or logging the sensitive launch data.
        } finally {
            scrub(incoming);
            finish();
        }
    }

    private Closeable consumeReviewedReadiness() {
        try {
            // A null handle and any Exception from the updater both fall through to the toast and
            // a null result, and the caller then returns.
            Closeable readiness = PoketicSelfUpdater.consumeRuntimeHandoffReadiness(this);
            if (readiness != null) {
                return readiness;
            }
        } catch (Exception ignored) {
        }
        Toast.makeText(this, "Poketic UE needs a fresh content check. Please retry the transfer.",
                Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Tickets must be 32 to 256 letters, digits, underscores or hyphens; null fails; target ids
     * below also allow dot, colon and percent.
     */
    private static boolean safeToken(String value) {
        return value != null && value.length() >= 32 && value.length() <= 256
                && value.matches("[A-Za-z0-9_-]+");
    }

    private static boolean safeId(String value) {
        return value != null && value.length() >= 1 && value.length() <= 64
                && value.matches("[A-Za-z0-9_.:%-]+");
    }

    private static void scrub(Intent incoming) {
        if (incoming == null) return;
        try {
            // Clearing the whole bundle is tried first; if that throws, each known key is removed
            // separately, and removeExtra swallows any per-key failure.
            incoming.replaceExtras((Bundle) null);
        } catch (Throwable ignored) {
            removeExtra(incoming, EXTRA_MARKER);
            removeExtra(incoming, EXTRA_NONCE);
            removeExtra(incoming, EXTRA_TICKET);
            removeExtra(incoming, EXTRA_KEY);
            removeExtra(incoming, EXTRA_EXPIRES);
            removeExtra(incoming, EXTRA_TARGET);
            removeExtra(incoming, EXTRA_ADDRESS);
        }
    }

    private static void removeExtra(Intent target, String key) {
        try {
            target.removeExtra(key);
        } catch (Throwable ignored) {
        }
    }
}
