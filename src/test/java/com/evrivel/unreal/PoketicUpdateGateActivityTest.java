/*
 * Robolectric tests of the update gate activity, driven through GateHarness. Each test prepares
 * the served folder and the OBB directory, then starts the gate and waits for the failure panel or
 * the game launch. It then checks the files left in the OBB directory and, where it matters, the
 * requests the stub server recorded.
 */
package com.evrivel.unreal;

import static com.evrivel.unreal.GateHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PoketicUpdateGateActivityTest extends GateHarness {
    private static byte[] sample() throws Exception {
        return Files.readAllBytes(new File(SAMPLE, OBB).toPath());
    }

    /**
     * Passes only when the game intent carries both NEW_TASK and CLEAR_TOP, the gate is finishing
     * and the installed OBB matches the sample byte for byte. The mask lets other flags be set
     * too.
     */
    private static void assertGameStarted(PoketicUpdateGateActivity gate) throws Exception {
        Intent game = awaitGame(gate);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, game.getFlags() & flags);
        assertTrue(gate.isFinishing());
        assertArrayEquals(sample(), Files.readAllBytes(new File(obbDir(), OBB).toPath()));
    }

    @Test
    public void launcherIntentDownloadsTheContentAndStartsTheGame() throws Exception {
        serve(SAMPLE, 0);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The app's launcher entry must resolve to the gate, not to the game.
        assertEquals(PoketicUpdateGateActivity.class.getName(), launcher.getComponent().getClassName());
        assertGameStarted(gate(launcher).get());
    }

    @Test
    public void failurePanelIgnoresBackAndRetriesWhenTheServerIsBack() throws Exception {
        // Starting and then stopping a server leaves a known port with nothing listening. The
        // first attempt fails to connect, and the retry can reuse the same address.
        serve(SAMPLE, 0);
        int port = server.getAddress().getPort();
        server.stop(0);
        PoketicUpdateGateActivity gate = gate(new Intent(Intent.ACTION_MAIN)).get();
        await(() -> failureShown(gate));
        assertEquals("Unable to prepare Poketic", heading(gate));
        assertTrue(status(gate), status(gate).startsWith("The update server could not be reached."));
        // Back is ignored while the failure panel is shown.
        gate.onBackPressed();
        assertFalse(gate.isFinishing());
        serve(SAMPLE, port);
        // Button 0 retries; button 1, used below, closes the gate.
        button(gate, 0).performClick();
        assertGameStarted(gate);
    }

    @Test
    public void contentThatDoesNotMatchFailsAndCloseEndsTheGate() throws Exception {
        File folder = Files.createTempDirectory("content").toFile();
        // The manifest is the sample's but the OBB bytes are not, so verification fails and
        // neither the OBB nor its part may remain.
        Files.write(new File(folder, OBB).toPath(), "other bytes".getBytes());
        Files.copy(new File(SAMPLE, "manifest.json").toPath(), new File(folder, "manifest.json").toPath());
        serve(folder, 0);
        PoketicUpdateGateActivity gate = gate(new Intent(Intent.ACTION_MAIN)).get();
        await(() -> failureShown(gate));
        assertTrue(status(gate), status(gate).startsWith(OBB + " did not match its size or checksum."));
        assertFalse(new File(obbDir(), OBB).exists());
        assertFalse(new File(obbDir(), OBB + ".part").exists());
        button(gate, 1).performClick();
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aPartWithItsMarkerIsResumedWithARange() throws Exception {
        byte[] sample = sample();
        String hash = new org.json.JSONObject(new String(Files.readAllBytes(new File(SAMPLE, "manifest.json").toPath())))
                .getJSONArray("files").getJSONObject(0).getString("sha256");
        // A 100-byte part, with a marker holding the full size and the manifest hash in size:hash
        // form, lets the download resume instead of restarting.
        Files.write(new File(obbDir(), OBB + ".part").toPath(), java.util.Arrays.copyOf(sample, 100));
        Files.write(new File(obbDir(), OBB + ".part.sha256").toPath(), (sample.length + ":" + hash).getBytes());
        // Clearing the shared request log lets the check below see only this run's requests. The
        // stub server logs a ranged request as the name followed by its Range header.
        PoketicUpdateServer.REQUESTS.clear();
        serve(SAMPLE, 0);
        assertGameStarted(gate(new Intent(Intent.ACTION_MAIN)).get());
        assertTrue(PoketicUpdateServer.REQUESTS.toString(), PoketicUpdateServer.REQUESTS.contains(OBB + " bytes=100-"));
        assertFalse(new File(obbDir(), OBB + ".part").exists());
    }

    @Test
    public void launchManualFromTheGameClosesTheGateOnceTheContentIsReady() throws Exception {
        Files.copy(new File(SAMPLE, OBB).toPath(), new File(obbDir(), OBB).toPath());
        serve(SAMPLE, 0);
        // The setting names no manifest, so only the URL that the game hands on finds one.
        setManifestSetting(manifestUrl() + ".missing");
        PoketicUpdateGateActivity gate = manualGate();
        await(gate::isFinishing);
        // No further activity is started: with the content already in place, the gate only
        // finishes.
        assertNull(shadowOf(gate).getNextStartedActivity());
    }
}
