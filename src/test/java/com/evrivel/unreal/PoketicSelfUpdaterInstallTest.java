/*
 * Tests the self-update path against a copy of the sample content whose manifest announces version
 * code 2 with an APK entry. A required update ends in one installer session, and the gate takes
 * only results that carry the recorded token and session id. Without install permission, the gate
 * opens the unknown-sources settings and checks again on resume. An optional update is skipped at
 * startup but installed from a manual check, and the check after that install uses the manifest
 * URL stored with it.
 */
package com.evrivel.unreal;

import static com.evrivel.unreal.GateHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class PoketicSelfUpdaterInstallTest extends GateHarness {
    private final PackageManager packageManager = app().getPackageManager();

    /** Serves the sample content with a newer app, version code 2. */
    private void serveNewerApp(boolean required) throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        byte[] apk = "a newer app package".getBytes();
        Files.write(new File(folder, "poketic-2.apk").toPath(), apk);
        Files.copy(new File(SAMPLE, OBB).toPath(), new File(folder, OBB).toPath());
        // The format "%064x" pads the digest to 64 hex digits, so a digest starting with zero
        // bytes still compares equal to the updater's hex string.
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(SAMPLE, "manifest.json").toPath())))
                .put("version", "2.0").put("versionCode", 2).put("required", required)
                .put("apk", new JSONObject().put("name", "poketic-2.apk").put("bytes", apk.length).put("sha256",
                        String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)))));
        Files.write(new File(folder, "manifest.json").toPath(), manifest.toString().getBytes());
        // Serving on port 0 takes a free port and points the manifest setting at it.
        serve(folder, 0);
    }

    /**
     * Fails unless exactly one installer session exists, which shows that the check committed a
     * single install.
     */
    private int onlySession() {
        assertEquals(1, packageManager.getPackageInstaller().getAllSessions().size());
        return packageManager.getPackageInstaller().getAllSessions().get(0).getSessionId();
    }

    @Test
    public void aRequiredUpdateIsInstalledAndOnlyItsVerifiedResultIsTaken() throws Exception {
        // With permission granted, the check goes straight from download to install.
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        serveNewerApp(true);
        ActivityController<PoketicUpdateGateActivity> controller = gate(new Intent(Intent.ACTION_MAIN));
        PoketicUpdateGateActivity gate = controller.get();
        await(() -> heading(gate).equals("Installing update"));
        // What PackageInstaller would send back, less the extras that Android adds.
        Intent result = new Intent(shadowOf(gate).getNextStartedActivity())
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, onlySession());

        // A forged token makes takeInstallResult throw. The record stays in place, so the real
        // results sent below are still accepted.
        controller.newIntent(new Intent(result).putExtra("poketic_install_token", "forged"));
        assertTrue(status(gate), status(gate).startsWith("An unverified installation result was rejected."));

        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirmation and keeps the record for the final result.
        controller.newIntent(new Intent(result)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        assertEquals(confirmation.getAction(), shadowOf(gate).getNextStartedActivity().getAction());

        // The installed version now equals the manifest's version code 2, so the check that
        // follows success goes on to content and then to the game.
        shadowOf(packageManager).getInternalMutablePackageInfo(app().getPackageName()).setLongVersionCode(2);
        controller.newIntent(new Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // A successful result clears the record and begins a new check at once.
        assertEquals("Checking for updates", heading(gate));
        awaitGame(gate);
    }

    @Test
    public void withoutInstallPermissionTheGateWaitsAndChecksAgainOnReturn() throws Exception {
        // Install permission is never granted here, so the check stops at the settings screen.
        serveNewerApp(true);
        ActivityController<PoketicUpdateGateActivity> controller = gate(new Intent(Intent.ACTION_MAIN));
        PoketicUpdateGateActivity gate = controller.get();
        await(() -> heading(gate).equals("Installation permission needed"));
        Intent settings = shadowOf(gate).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent names this package, so only its own permission is requested.
        assertEquals("package:com.evrivel.unreal", settings.getDataString());

        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        // Returning from settings starts a new check, which now finds permission granted and
        // installs.
        controller.pause().resume();
        await(() -> heading(gate).equals("Installing update"));
        onlySession();
    }

    @Test
    public void manualModeInstallsAnOptionalUpdateThatStartupSkips() throws Exception {
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        serveNewerApp(false);
        // The optional update is not offered at startup, so the gate proceeds to the game and
        // creates no session.
        PoketicUpdateGateActivity startup = gate(new Intent(Intent.ACTION_MAIN)).get();
        awaitGame(startup);
        assertTrue(packageManager.getPackageInstaller().getAllSessions().isEmpty());

        PoketicUpdateGateActivity manual = manualGate();
        await(() -> heading(manual).equals("Installing update"));
        Intent installed = new Intent(shadowOf(manual).getNextStartedActivity())
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, onlySession())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);

        // The installed app's gate checks the manifest that the game asked for, not the setting's.
        shadowOf(packageManager).getInternalMutablePackageInfo(app().getPackageName()).setLongVersionCode(2);
        // The setting now points to a missing file, so the check after the install can succeed
        // only with the manifest URL stored in the pending record.
        setManifestSetting(manifestUrl() + ".missing");
        PoketicUpdateGateActivity recheck = gate(installed).get();
        await(recheck::isFinishing);
    }
}
