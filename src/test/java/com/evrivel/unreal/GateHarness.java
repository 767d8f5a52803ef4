package com.evrivel.unreal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Plays the host's part around the gate: its settings, storage, update server and main looper. */
abstract class GateHarness {
    static final File SAMPLE = new File("stubs/content");
    static final String OBB = "main.1.com.evrivel.unreal.obb";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    HttpServer server;

    /** The shared storage outlives a test, so each test starts with an empty OBB folder. */
    @Before
    public void emptyObbDir() {
        for (File file : obbDir().listFiles()) assertTrue(file.delete());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves the folder, on a free port for 0, and points the manifest setting at it. */
    void serve(File folder, int port) throws Exception {
        server = PoketicUpdateServer.start(folder, port);
        setManifestSetting(manifestUrl());
    }

    /** Changes the package's manifest setting, as a build with another setting would have it. */
    static void setManifestSetting(String url) {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString("poketic_update_manifest_url", url);
    }

    String manifestUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/manifest.json";
    }

    /** The gate as launchManual opens it from the game. */
    PoketicUpdateGateActivity manualGate() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        PoketicUpdateGateActivity.launchManual(game, manifestUrl());
        Intent manual = shadowOf(game).getNextStartedActivity();
        assertEquals("com.poketic.action.UPDATE_MANUAL", manual.getAction());
        return gate(manual).get();
    }

    /** The OBB folder of a device with shared storage. */
    static File obbDir() {
        if (app().getObbDir() == null) ShadowEnvironment.addExternalDir("sdcard");
        return app().getObbDir();
    }

    static ActivityController<PoketicUpdateGateActivity> gate(Intent intent) {
        obbDir();
        return Robolectric.buildActivity(PoketicUpdateGateActivity.class, intent).setup();
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    static Intent awaitGame(Activity gate) throws InterruptedException {
        Intent game = awaitStarted(gate);
        assertEquals("com.evrivel.unreal.GameActivity", game.getComponent().getClassName());
        return game;
    }

    /** The gate's views in order: heading, status, progress bar, Retry and Close. */
    static View view(Activity gate, int index) {
        return ((ViewGroup) ((ViewGroup) gate.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    static String heading(Activity gate) {
        return ((TextView) view(gate, 0)).getText().toString();
    }

    static String status(Activity gate) {
        return ((TextView) view(gate, 1)).getText().toString();
    }

    static boolean failureShown(Activity gate) {
        return view(gate, 3).getVisibility() == View.VISIBLE;
    }

    static View button(Activity gate, int index) {
        return ((ViewGroup) view(gate, 3)).getChildAt(index);
    }
}
