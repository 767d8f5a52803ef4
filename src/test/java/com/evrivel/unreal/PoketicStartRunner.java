package com.evrivel.unreal;

import static com.evrivel.unreal.GateHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;

/**
 * Starts the app as Android would, with Robolectric as the host and the stand-in server serving
 * stubs/content on the manifest setting's port, and prints what the gate shows. It is not part
 * of the test suite: mvn -B test -Dtest=PoketicStartRunner
 */
@RunWith(RobolectricTestRunner.class)
public class PoketicStartRunner extends GateHarness {
    private static void print(TextView view, String label) {
        System.out.println(label + ": " + view.getText().toString().replace("\n", " | "));
        view.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                System.out.println(label + ": " + text.toString().replace("\n", " | "));
            }
            @Override public void afterTextChanged(Editable text) { }
        });
    }

    @Test
    public void start() throws Exception {
        PackageManager packageManager = app().getPackageManager();
        String setting = packageManager.getApplicationInfo(app().getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("poketic_update_manifest_url");
        // The port of the manifest setting, as the app has it.
        server = PoketicUpdateServer.start(SAMPLE, new URL(setting).getPort());
        ActivityController<PoketicUpdateGateActivity> controller = Robolectric.buildActivity(
                PoketicUpdateGateActivity.class, packageManager.getLaunchIntentForPackage(app().getPackageName()));
        PoketicUpdateGateActivity gate = controller.create().get();
        print((TextView) view(gate, 0), "heading");
        print((TextView) view(gate, 1), "status");
        controller.start().resume().visible();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(gate).getNextStartedActivity()) != null || failureShown(gate));
        System.out.println(started[0] != null ? "Started: " + started[0] : "Failure panel: " + status(gate));
    }
}
