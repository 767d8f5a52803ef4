/*
 * Tests the runtime handoff activity against a preflight gate run on the sample content, served on
 * a free port before each test. A successful preflight allows exactly one handoff. That handoff
 * starts the game with a nonce and the ticket extras, and it empties the incoming intent. A second
 * handoff, a malformed key or a failed preflight starts nothing.
 */
package com.evrivel.unreal;

import static com.evrivel.unreal.GateHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoketicRuntimeHandoffActivityTest extends GateHarness {
    private static final String TICKET = "ticket_0123456789abcdefghijklmnopqrstuv";
    private static final String KEY = "QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVowMTIzNDU=";
    @Before
    public void serveSample() throws Exception {
        serve(SAMPLE, 0);
    }

    /** Runs the gate as another app does for a result, and returns that result. */
    private static int preflight() throws Exception {
        Intent intent = new Intent("com.poketic.action.UPDATE_PREFLIGHT").setPackage(app().getPackageName());
        assertEquals(PoketicUpdateGateActivity.class.getName(),
                app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        PoketicUpdateGateActivity gate = gate(intent).get();
        await(() -> gate.isFinishing() || failureShown(gate));
        if (failureShown(gate)) button(gate, 1).performClick();
        return shadowOf(gate).getResultCode();
    }

    /**
     * The handoff activity must finish during setup; the result is the intent it started, or null
     * if it started nothing.
     */
    private static Intent handoff(Intent incoming) {
        Activity activity = Robolectric.buildActivity(PoketicRuntimeHandoffActivity.class, incoming).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds the incoming handoff extras around the given key, so that a test can vary only the
     * key.
     */
    private static Intent ticket(String key) {
        return new Intent().putExtra("poketic_runtime_handoff", "recomp").putExtra("poketic_ue_ticket", TICKET)
                .putExtra("poketic_ue_key_base64", key).putExtra("poketic_ue_expires_at", "2026-12-31T00:00:00Z")
                .putExtra("poketic_ue_target_server_id", "eu-1").putExtra("poketic_ue_address", "127.0.0.1:7777");
    }

    @Test
    public void aPreflightLeavesOneHandoffThatStartsTheGameWithANonce() throws Exception {
        assertEquals(Activity.RESULT_OK, preflight());
        Intent incoming = ticket(KEY);
        Intent game = handoff(incoming);
        assertEquals("com.evrivel.unreal.GameActivity", game.getComponent().getClassName());
        // 43 URL-safe Base64 characters is the unpadded length of 32 bytes.
        assertTrue(game.getStringExtra("poketic_runtime_handoff_nonce").matches("[A-Za-z0-9_-]{43}"));
        assertEquals(TICKET, game.getStringExtra("poketic_ue_ticket"));
        assertEquals("127.0.0.1:7777", game.getStringExtra("poketic_ue_address"));
        // The incoming intent has its extras removed once they are passed on.
        assertNull(incoming.getExtras());

        // The preflight's readiness was consumed by the first handoff, so the same ticket is
        // refused with a toast.
        assertNull(handoff(ticket(KEY)));
        assertEquals("Poketic UE needs a fresh content check. Please retry the transfer.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMalformedKeyStartsNothing() throws Exception {
        assertEquals(Activity.RESULT_OK, preflight());
        // A key with its '=' replaced by 'A' is refused, even after a successful preflight.
        assertNull(handoff(ticket(KEY.replace('=', 'A'))));
    }

    @Test
    public void aFailedPreflightIsCanceledAndLeavesNoHandoff() throws Exception {
        // With the server stopped, the manifest fetch fails, so the gate is canceled and
        // readyUntil stays 0.
        server.stop(0);
        assertEquals(Activity.RESULT_CANCELED, preflight());
        assertNull(handoff(ticket(KEY)));
    }
}
