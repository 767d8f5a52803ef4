/*
 * Runs a full-screen gate that checks and prepares game content before play, in one of three modes
 * read from the launching intent. Preflight reports RESULT_OK or RESULT_CANCELED to its caller,
 * manual checks a given manifest URL and then closes, and startup opens GameActivity once content
 * is ready. beginCheck hands a callback to PoketicSelfUpdater and keeps the returned worker
 * thread; each callback updates the heading, status text, progress bar or retry panel. A
 * generation counter, bumped by every check and every new intent, makes callbacks from an earlier
 * check do nothing.
 */
package com.evrivel.unreal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public final class PoketicUpdateGateActivity extends Activity {
    private static final String TAG = "PoketicUpdateGate";

    /**
     * Created with the activity and bound to the looper of the thread that constructs it; it
     * carries the delayed retry after permission and the delayed game start, both cleared in
     * onDestroy.
     */
    private final Handler handler = new Handler();
    private TextView headingView;
    private TextView statusView;
    private ProgressBar progressView;
    private LinearLayout errorActions;
    private Thread worker;
    /**
     * Incremented by each beginCheck and each onNewIntent; callbacks and delayed runnables compare
     * it with the value they captured and return once it has moved on.
     */
    private int checkGeneration;
    private boolean destroyed;
    /**
     * True from beginCheck until a callback ends the check; while set, beginCheck returns early,
     * so a second Retry tap or a resume cannot start a parallel check.
     */
    private boolean checkRunning;
    private boolean manualUpdate;
    private boolean preflightOnly;
    private String requestedManifestUrl = "";
    /**
     * Set when the updater asks for install permission; onResume clears it and schedules a fresh
     * check once the user comes back.
     */
    private boolean waitingForPermission;
    /**
     * Once onProceed sets it, beginCheck refuses to run, so nothing restarts a check while the
     * game is launching; onNewIntent resets it.
     */
    private boolean gameStarted;

    /**
     * Opens the gate in manual mode for the given manifest URL, and does nothing when the activity
     * is null or the URL is null or empty.
     */
    static void launchManual(GameActivity activity, String manifestUrl) {
        if (activity == null || manifestUrl == null || manifestUrl.length() == 0) {
            return;
        }
        activity.startActivity(new Intent(activity, PoketicUpdateGateActivity.class)
                .setAction("com.poketic.action.UPDATE_MANUAL")
                .putExtra("poketic_update_manifest_url", manifestUrl)
                .putExtra("poketic_update_manual", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i(TAG, "Updater panel opened");
        Intent startupIntent = getIntent();
        readMode(startupIntent);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(12, 18, 28));
        // Converts 24 dp to pixels, e.g. 48 px at density 2.0; the same value pads the layout and
        // spaces the status text, progress bar and buttons.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        headingView = new TextView(this);
        headingView.setText("POKETIC");
        headingView.setTextColor(Color.rgb(115, 213, 247));
        headingView.setTextSize(28);
        headingView.setGravity(Gravity.CENTER);
        layout.addView(headingView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        statusView = new TextView(this);
        statusView.setText("Checking Poketic UE...");
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(20);
        statusView.setPadding(0, pad, 0, 0);
        statusView.setGravity(Gravity.CENTER);
        layout.addView(statusView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        progressView = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets showProgress set progress in tenths of a percent.
        progressView.setMax(1000);
        progressView.setProgress(0);
        progressView.setIndeterminate(true);
        progressView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = pad;
        layout.addView(progressView, progressParams);

        errorActions = new LinearLayout(this);
        errorActions.setGravity(Gravity.CENTER);
        Button retryButton = new Button(this);
        retryButton.setText("Retry");
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { beginCheck(); }
        });
        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // In preflight mode the caller gets RESULT_CANCELED; in the other modes the whole
                // task is removed.
                if (preflightOnly) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    finishAndRemoveTask();
                }
            }
        });
        errorActions.addView(retryButton,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        errorActions.addView(closeButton,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        errorActions.setVisibility(View.GONE);
        // Shares progressParams, so the button row also gets a top margin of pad.
        layout.addView(errorActions, progressParams);
        setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // An intent carrying an install result is handled instead of a plain check; that handler
        // starts its own check only when installation succeeded.
        if (handleIncomingInstallResult(startupIntent)) return;
        beginCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check starts 300 ms later rather than at once; if a check is already running, the
        // flag stays set and nothing is queued.
        if (waitingForPermission && !checkRunning) {
            waitingForPermission = false;
            handler.postDelayed(new Runnable() {
                @Override public void run() { beginCheck(); }
            }, 300L);
        }
    }

    private void readMode(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Preflight takes precedence, so manualUpdate is true only for the manual action and the
        // two flags are never both set.
        preflightOnly = "com.poketic.action.UPDATE_PREFLIGHT".equals(action);
        manualUpdate = !preflightOnly &&
                "com.poketic.action.UPDATE_MANUAL".equals(action);
        // Read on every mode change, so a manual check gets the URL it was launched with; empty
        // otherwise.
        String manifestUrl = manualUpdate ? intent.getStringExtra("poketic_update_manifest_url") : null;
        requestedManifestUrl = manifestUrl == null ? "" : manifestUrl;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Bumping the generation before interrupting the worker makes every pending callback of
        // the old check return early; clearing checkRunning and gameStarted lets beginCheck run
        // again for the new intent.
        checkGeneration++;
        if (worker != null) {
            worker.interrupt();
        }
        checkRunning = false;
        waitingForPermission = false;
        gameStarted = false;
        setIntent(intent);
        readMode(intent);
        if (handleIncomingInstallResult(intent)) return;
        beginCheck();
    }

    /**
     * Returns true when the intent carried an install result or reading one threw, and false only
     * when there was no result, in which case the caller starts a normal check.
     */
    private boolean handleIncomingInstallResult(Intent intent) {
        PoketicSelfUpdater.InstallResult result;
        try {
            result = PoketicSelfUpdater.takeInstallResult(this, intent);
        } catch (Exception ignored) {
            showFailure("An unverified installation result was rejected. Please retry the update.");
            // Returning true keeps the caller from starting a check; the retry panel lets the user
            // start one.
            return true;
        }
        // A result carries its own mode and manifest URL, which replace those just read from the
        // intent.
        if (result == null) return false;
        preflightOnly = result.preflight;
        manualUpdate = !preflightOnly && result.manual;
        requestedManifestUrl = result.manifestUrl;
        // Rewrites the intent to the mode and manifest URL carried by the result, so a later
        // readMode sees the same mode and URL.
        setIntent(new Intent(preflightOnly
                ? "com.poketic.action.UPDATE_PREFLIGHT"
                : manualUpdate ? "com.poketic.action.UPDATE_MANUAL"
                : Intent.ACTION_MAIN).putExtra("poketic_update_manifest_url", requestedManifestUrl));
        PoketicSelfUpdater.applyInstallResult(this, result);
        // Success checks the installed version again. A pending user action shows nothing and
        // starts no check. Any other status shows a failure.
        if (result.status == PackageInstaller.STATUS_SUCCESS) {
            statusView.setText("Update installed. Checking the installed version again...");
            beginCheck();
        } else if (result.status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            showFailure("Android could not install the required update.");
        }
        return true;
    }

    private void beginCheck() {
        // Ignores duplicate starts while a check runs, and any start after destroy, finish or game
        // launch.
        if (checkRunning || destroyed || isFinishing() || gameStarted) return;
        checkRunning = true;
        // Captured as final so each callback can tell whether it still belongs to the latest
        // check.
        final int generation = ++checkGeneration;
        errorActions.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.setIndeterminate(true);
        progressView.setProgress(0);
        headingView.setText("Checking for updates");
        statusView.setText("Preparing Poketic. Please keep the headset connected to Wi-Fi.");

        PoketicSelfUpdater.StartupCallback callback =
                new PoketicSelfUpdater.StartupCallback() {
            @Override public void onProceed() {
                // Also returns once the game has been started, so a late duplicate call cannot
                // launch it twice.
                if (generation != checkGeneration || destroyed || isFinishing() || gameStarted) return;
                checkRunning = false;
                // Preflight returns RESULT_OK to its caller and manual mode just closes; only
                // startup mode goes on to launch the game.
                if (preflightOnly) {
                    setResult(RESULT_OK);
                    finish();
                } else if (manualUpdate) {
                    finish();
                } else {
                    // Set before the 250 ms delay so a Retry tap or onResume in that window cannot
                    // start another check.
                    gameStarted = true;
                    headingView.setText("Starting game");
                    progressView.setIndeterminate(true);
                    statusView.setText("Game files are ready. Opening Poketic...");
                    Log.i(TAG, "Verified content ready; starting game");
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            // The generation is checked again because a new intent may arrive
                            // during the delay; CLEAR_TOP closes any activities above an existing
                            // GameActivity, and removing this task leaves only the game.
                            if (generation != checkGeneration || destroyed || isFinishing()) return;
                            Intent game = new Intent(Intent.ACTION_MAIN)
                                    .setClassName(getPackageName(),
                                            "com.evrivel.unreal.GameActivity");
                            game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(game);
                            finishAndRemoveTask();
                        }
                    }, 250L);
                }
            }

            @Override public void onCheckingForUpdates() {
                // Every progress callback below starts with the same generation and lifecycle
                // guard, so a stale or late update never touches the views.
                if (generation != checkGeneration || destroyed || isFinishing()) return;
                headingView.setText("Checking for updates");
                progressView.setVisibility(View.VISIBLE);
                progressView.setIndeterminate(true);
                statusView.setText("Connecting to the update server...");
            }

            @Override public void onVerificationProgress(String displayName, long done, long total) {
                if (generation != checkGeneration || destroyed || isFinishing()) return;
                headingView.setText("Verifying game files");
                showProgress(done, total);
                statusView.setText(displayName + "\n" + formatBytes(done) +
                        " of " + formatBytes(total) +
                        "\nChecking downloaded data. No download during this step.");
            }

            @Override public void onUpdateAvailable(String version, long downloadBytes,
                    boolean requiredUpdate) {
                if (generation != checkGeneration || destroyed || isFinishing()) return;
                headingView.setText("Preparing download");
                showProgress(0L, downloadBytes);
                statusView.setText("Download size: " + formatBytes(downloadBytes) +
                        (requiredUpdate ? "\nRequired game content" : "\nOptional update"));
            }

            @Override public void onDownloadProgress(String displayName, long fileDone,
                    long fileTotal, long totalDone, long totalNeeded) {
                if (generation != checkGeneration || destroyed || isFinishing()) return;
                // The percent text takes integer permille and drops the last digit, e.g. 3 of 8
                // bytes gives 375 and shows 37 %; Math.min caps overshoot at 1000, and a zero or
                // negative total shows 0 %.
                int permille = totalNeeded <= 0 ? 0
                        : (int) Math.min(1000L, totalDone * 1000L / totalNeeded);
                headingView.setText("Downloading game content");
                showProgress(totalDone, totalNeeded);
                statusView.setText("Downloading content...\n" + displayName +
                        "\nFile: " + formatBytes(fileDone) + " of " + formatBytes(fileTotal) +
                        "\nTotal: " + formatBytes(totalDone) + " of " + formatBytes(totalNeeded) +
                        " (" + (permille / 10) + " %)");
            }

            @Override public void onLocalCopyProgress(String displayName, long done, long total) {
                if (generation != checkGeneration || destroyed || isFinishing()) return;
                int permille = total <= 0 ? 0
                        : (int) Math.min(1000L, done * 1000L / total);
                headingView.setText("Preparing game files");
                showProgress(done, total);
                statusView.setText("Reusing verified local content...\n" + displayName +
                        "\n" + formatBytes(done) + " of " + formatBytes(total) +
                        " (" + (permille / 10) + " %)");
            }

            @Override public void onInstalling() {
                if (generation != checkGeneration || destroyed || isFinishing()) return;
                // The check ends here because installation is handed to Android; install results
                // reach this activity through intents read by handleIncomingInstallResult.
                checkRunning = false;
                headingView.setText("Installing update");
                progressView.setIndeterminate(true);
                statusView.setText("Confirm the Android installation when prompted.");
                // Preflight does not wait for the install and reports RESULT_CANCELED to its
                // caller.
                if (preflightOnly) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            @Override public void onWaitingForPermission() {
                if (generation != checkGeneration || destroyed || isFinishing()) return;
                // Clearing checkRunning here is what lets onResume start the next check.
                checkRunning = false;
                waitingForPermission = true;
                headingView.setText("Installation permission needed");
                progressView.setVisibility(View.GONE);
                statusView.setText("Allow Poketic to install updates, then return here.");
            }

            @Override public void onFailure(String message) {
                if (generation != checkGeneration || destroyed || isFinishing()) return;
                checkRunning = false;
                showFailure(message);
            }
        };
        // The mode flags pick the updater entry point; the returned thread is kept so onNewIntent
        // and onDestroy can interrupt it.
        if (preflightOnly) {
            worker = PoketicSelfUpdater.checkPreflight(this, callback);
        } else if (manualUpdate) {
            worker = PoketicSelfUpdater.checkManual(this, requestedManifestUrl, callback);
        } else {
            worker = PoketicSelfUpdater.checkStartup(this, callback);
        }
    }

    /**
     * Uses 1024-based units with US formatting, e.g. 1536 gives "1.5 KB", 3 * 1024^3 gives "3.00
     * GB", and 500 gives "500 B"; negative values fall through to the byte form.
     */
    private static String formatBytes(long bytes) {
        if (bytes >= 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.2f GB",
                    bytes / (1024.0 * 1024.0 * 1024.0));
        }
        if (bytes >= 1024L * 1024L) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        if (bytes >= 1024L) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return bytes + " B";
    }

    private void showProgress(long done, long total) {
        progressView.setVisibility(View.VISIBLE);
        // A zero or negative total switches the bar to indeterminate and leaves its last progress
        // value untouched.
        progressView.setIndeterminate(total <= 0L);
        if (total > 0L) {
            long clampedDone = Math.max(0L, done);
            // Scales to the 0..1000 range of the bar, e.g. 250 of 1000 bytes sets 250; negative
            // done counts as 0 and done above total is capped at 1000.
            progressView.setProgress((int) Math.min(1000L,
                    clampedDone * 1000L / total));
        }
    }

    /**
     * Does nothing once the activity is destroyed or finishing; otherwise ends the running check,
     * hides the bar and shows Retry and Close, using a default message when none is given.
     */
    private void showFailure(String message) {
        if (destroyed || isFinishing()) return;
        checkRunning = false;
        headingView.setText("Unable to prepare Poketic");
        progressView.setVisibility(View.GONE);
        statusView.setText((message == null ? "The content check failed." : message) +
                "\n\nCheck your Wi-Fi connection and free storage, then select Retry.");
        errorActions.setVisibility(View.VISIBLE);
        Log.w(TAG, "Updater showing retry panel");
    }

    @Override
    protected void onDestroy() {
        // Set before interrupting the worker so callbacks still in flight see it and return;
        // removing all handler messages then drops any pending retry or game start.
        destroyed = true;
        if (worker != null) {
            worker.interrupt();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the update gate is shown.
    }
}
