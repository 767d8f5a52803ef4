/*
 * Runs one update check on a worker thread and posts each step to a StartupCallback on the main
 * looper. The check reads the manifest URL, either passed in or taken from the app's meta-data,
 * and fetches the JSON manifest. It then either downloads and installs a newer APK through
 * PackageInstaller, or verifies and downloads the listed OBB files. A pending install is recorded
 * in private preferences with a random token and its session id; takeInstallResult checks the
 * returning intent against that record, and applyInstallResult clears it. A process-wide semaphore
 * guards the content files: a check holds it while changing them, and a successful preflight
 * leaves a readiness deadline that one handoff can consume.
 */
package com.evrivel.unreal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

// The update check behind the gate: the update manifest, the app's own update and the game
// content. Each check runs on a worker thread and reports every step on the main thread.
final class PoketicSelfUpdater {
	/**
	 * Each method is posted through Check.ui, so it runs on the main thread. A content download
	 * always reports requiredUpdate as true. Only a content check that succeeds ends with
	 * onProceed.
	 */
	interface StartupCallback {
		void onProceed();
		void onCheckingForUpdates();
		void onVerificationProgress(String displayName, long done, long total);
		void onUpdateAvailable(String version, long downloadBytes, boolean requiredUpdate);
		void onDownloadProgress(String displayName, long fileDone, long fileTotal, long totalDone, long totalNeeded);
		void onLocalCopyProgress(String displayName, long done, long total);
		void onInstalling();
		void onWaitingForPermission();
		void onFailure(String message);
	}

	/** An install result that matches the pending install that this updater recorded. */
	static final class InstallResult {
		/**
		 * Taken from the mode of the check that started the install; a startup check records both
		 * flags as false.
		 */
		final boolean preflight;
		final boolean manual;
		/** The manifest that the pending install came from, for the check that follows it. */
		final String manifestUrl;
		/**
		 * PackageInstaller.EXTRA_STATUS, or STATUS_FAILURE when the intent carries no status.
		 */
		final int status;
		/** The confirmation that PackageInstaller hands back with a pending user action. */
		final Intent confirmation;

		InstallResult(boolean preflight, boolean manual, String manifestUrl, int status, Intent confirmation) {
			this.preflight = preflight;
			this.manual = manual;
			this.manifestUrl = manifestUrl;
			this.status = status;
			this.confirmation = confirmation;
		}
	}

	/** How long a successful preflight vouches for the content before a handoff uses it. */
	static final long HANDOFF_READINESS_MILLIS = 3 * 60 * 1000L;
	/**
	 * Meta-data key that run reads when it is given no manifest URL, or an empty one.
	 */
	private static final String MANIFEST_URL_SETTING = "poketic_update_manifest_url";
	/**
	 * Action of the intent that the committed session's PendingIntent sends back to the gate
	 * activity; EXTRA_INSTALL_TOKEN below carries the recorded token on it.
	 */
	private static final String ACTION_INSTALL_RESULT = "com.poketic.action.INSTALL_RESULT";
	private static final String EXTRA_INSTALL_TOKEN = "poketic_install_token";
	private static final String PENDING_INSTALL = "poketic_pending_install";
	/**
	 * STARTUP offers only required app updates, PREFLIGHT additionally sets readyUntil on success,
	 * and MANUAL also offers optional app updates.
	 */
	private static final int STARTUP = 0;
	private static final int PREFLIGHT = 1;
	private static final int MANUAL = 2;
	// Progress is reported in steps, so that large files do not flood the main thread.
	private static final long REPORT_STEP = 256 * 1024;
	/**
	 * Source of the install tokens that tie a returning install result to the recorded session.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Held by a check while it changes content files, and by a handoff until the game is started. */
	private static final Semaphore contentLock = new Semaphore(1);
	/** The elapsed-realtime deadline of the last successful preflight's readiness; 0 for none. */
	private static volatile long readyUntil;

	private PoketicSelfUpdater() {
	}

	/**
	 * A startup check: it installs an app update only when the manifest marks it required, and it
	 * leaves no handoff readiness.
	 */
	static Thread checkStartup(Activity activity, StartupCallback callback) {
		return start(activity, STARTUP, null, callback);
	}

	/**
	 * Same as startup, but a successful content check sets readyUntil for
	 * HANDOFF_READINESS_MILLIS.
	 */
	static Thread checkPreflight(Activity activity, StartupCallback callback) {
		return start(activity, PREFLIGHT, null, callback);
	}

	/**
	 * A null or empty manifestUrl falls back to the meta-data setting, exactly as the other modes
	 * do.
	 */
	static Thread checkManual(Activity activity, String manifestUrl, StartupCallback callback) {
		return start(activity, MANUAL, manifestUrl, callback);
	}

	/**
	 * Each call makes a fresh Check, so targetNames never carries over between checks. The thread
	 * is returned so the caller can interrupt it, after which ui stops posting anything more.
	 */
	private static Thread start(Activity activity, int mode, String manifestUrl, StartupCallback callback) {
		Check check = new Check(activity, mode, callback);
		Thread worker = new Thread(() -> check.runReporting(manifestUrl), "PoketicUpdateCheck");
		worker.start();
		return worker;
	}

	/** Once per successful preflight, within HANDOFF_READINESS_MILLIS, and never while a check holds the content. */
	static Closeable consumeRuntimeHandoffReadiness(Activity activity) {
		// Checking the deadline, taking the permit and clearing readyUntil under one class lock
		// means two concurrent callers cannot both consume the same readiness.
		synchronized (PoketicSelfUpdater.class) {
			long deadline = readyUntil;
			// tryAcquire returns at once, so a handoff that arrives while a check holds the
			// content gets null instead of waiting.
			if (deadline == 0 || SystemClock.elapsedRealtime() > deadline || !contentLock.tryAcquire()) return null;
			// Cleared so that a second call returns null until another preflight succeeds.
			readyUntil = 0;
		}
		// Only the first close releases the permit. A repeated close therefore cannot add a second
		// permit, which would let a check and a later handoff hold the content together.
		AtomicBoolean open = new AtomicBoolean(true);
		return () -> {
			if (open.getAndSet(false)) contentLock.release();
		};
	}

	/** Null for any other intent; throws for an install result that does not match the pending install. */
	static InstallResult takeInstallResult(Activity activity, Intent intent) throws Exception {
		// Returning null lets the caller treat any other intent as an ordinary launch.
		if (intent == null || !ACTION_INSTALL_RESULT.equals(intent.getAction())) return null;
		SharedPreferences pending = pending(activity);
		// A null token means no install was recorded, or its record has already been cleared by
		// applyInstallResult.
		String token = pending.getString("token", null);
		String given = intent.getStringExtra(EXTRA_INSTALL_TOKEN);
		// MessageDigest.isEqual compares the tokens without stopping at the first differing byte,
		// and the session id must equal the recorded one too.
		if (token == null || given == null
				|| !MessageDigest.isEqual(token.getBytes(StandardCharsets.US_ASCII), given.getBytes(StandardCharsets.US_ASCII))
				|| intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != pending.getInt("session", -1)) {
			throw new SecurityException("The install result does not match the pending install.");
		}
		// The manifest falls back to an empty string, which run treats like no URL and replaces
		// with the meta-data setting.
		return new InstallResult(pending.getBoolean("preflight", false), pending.getBoolean("manual", false),
				pending.getString("manifest", ""),
				intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
				intent.getParcelableExtra(Intent.EXTRA_INTENT));
	}

	/**
	 * For any status other than pending user action, including success and failure, the record is
	 * cleared. A later or repeated result then finds no token and throws in takeInstallResult.
	 */
	static void applyInstallResult(Activity activity, InstallResult result) {
		if (result.status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			// The install stays pending, so that its final result is accepted too.
			if (result.confirmation != null) activity.startActivity(result.confirmation);
			return;
		}
		// commit writes synchronously, so the record is gone before this method returns.
		pending(activity).edit().clear().commit();
	}

	/**
	 * A private preferences file shared by install, which writes the record, and by
	 * takeInstallResult and applyInstallResult.
	 */
	private static SharedPreferences pending(Context context) {
		return context.getSharedPreferences(PENDING_INSTALL, Context.MODE_PRIVATE);
	}

	/**
	 * Turns an exception into the message shown by onFailure. A Failure's own text is used as
	 * written.
	 */
	private static String describe(Exception e) {
		if (e instanceof Failure) return e.getMessage();
		if (e instanceof JSONException) return "The update manifest could not be read.";
		// SocketTimeoutException is an IOException, so it has to be matched here, before the
		// IOException branch would show its raw message.
		if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
			return "The update server could not be reached.";
		}
		// PoketicUpdateFiles' storage errors carry plain messages.
		if (e instanceof IOException && e.getMessage() != null) return e.getMessage();
		return "The content check failed.";
	}

	/**
	 * Marks an error whose message is already worded for the user.
	 */
	private static final class Failure extends Exception {
		Failure(String message) {
			super(message);
		}
	}

	/**
	 * Holds the state of one check. It acts as the Verifier that prepareObbs calls back, which
	 * lets verification report progress through the same callback.
	 */
	private static final class Check implements PoketicUpdateFiles.Verifier {
		private final Activity activity;
		private final int mode;
		private final StartupCallback callback;
		/**
		 * Posts each step to the main looper, whatever thread runs the check.
		 */
		private final Handler main = new Handler(Looper.getMainLooper());
		/**
		 * Names of the manifest's files, filled in by run before prepareObbs calls matches.
		 */
		private final Set<String> targetNames = new HashSet<>();

		Check(Activity activity, int mode, StartupCallback callback) {
			this.activity = activity;
			this.mode = mode;
			this.callback = callback;
		}

		/**
		 * Any failure other than interruption ends in exactly one onFailure call. An interrupted
		 * check reports nothing.
		 */
		void runReporting(String manifestUrl) {
			try {
				run(manifestUrl);
			} catch (InterruptedException stopped) {
				// The gate has moved on and expects nothing more from this check.
			} catch (Exception e) {
				String message = describe(e);
				try {
					// ui itself throws if the thread has been interrupted meanwhile, and then the
					// failure is dropped.
					ui(() -> callback.onFailure(message));
				} catch (InterruptedException ignored) {
				}
			}
		}

		/**
		 * Interruption is checked only at post time, so a step that was already posted still runs
		 * after an interrupt.
		 */
		private void ui(Runnable step) throws InterruptedException {
			// An interrupted check belongs to a gate that has moved on, so it reports nothing more.
			if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
			main.post(step);
		}

		private void run(String manifestUrl) throws Exception {
			// A new check vouches for no handoff until it succeeds.
			readyUntil = 0;
			// Reported first, before any network or storage work, so the gate can show the check
			// has begun.
			ui(callback::onCheckingForUpdates);
			PackageManager packageManager = activity.getPackageManager();
			String packageName = activity.getPackageName();
			// A manual check passes a URL; the other modes, and an install result with no stored
			// manifest, pass null or an empty string.
			if (manifestUrl == null || manifestUrl.isEmpty()) {
				Bundle settings = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
				manifestUrl = settings == null ? null : settings.getString(MANIFEST_URL_SETTING);
				if (manifestUrl == null) throw new Failure("No update server is configured.");
			}
			URL base = new URL(manifestUrl);
			// The whole manifest body is read into memory and decoded as UTF-8. Malformed JSON
			// becomes "could not be read" through describe.
			JSONObject manifest = new JSONObject(new String(get(base), StandardCharsets.UTF_8));
			// version, versionCode and files are required and throw JSONException when absent;
			// required defaults to false, and apk is optional.
			String version = manifest.getString("version");
			long versionCode = manifest.getLong("versionCode");
			boolean required = manifest.optBoolean("required");
			JSONObject apk = manifest.optJSONObject("apk");
			// A newer optional version is offered only to a manual check.
			if (apk != null && versionCode > packageManager.getPackageInfo(packageName, 0).getLongVersionCode()
					&& (required || mode == MANUAL)) {
				// After an app update the check ends without checking content or calling
				// onProceed.
				selfUpdate(base, version, required, target(apk));
				return;
			}
			JSONArray files = manifest.getJSONArray("files");
			PoketicUpdateFiles.Target[] targets = new PoketicUpdateFiles.Target[files.length()];
			for (int index = 0; index < targets.length; index++) {
				targets[index] = target(files.getJSONObject(index));
				// Recorded so that matches can tell each target file apart from other OBBs it
				// might reuse.
				targetNames.add(targets[index].name);
			}
			// Blocks while a handoff holds the content until its game has started; an interrupt
			// while waiting ends the check silently.
			contentLock.acquire();
			try {
				content(base, version, versionCode, targets);
				// Set while the lock is still held, and only after content succeeded, so readiness
				// never covers content in the middle of a change.
				if (mode == PREFLIGHT) readyUntil = SystemClock.elapsedRealtime() + HANDOFF_READINESS_MILLIS;
			} finally {
				contentLock.release();
			}
			// Posted after the lock is released, so the gate can hand off without contending with
			// this check.
			ui(callback::onProceed);
		}

		/**
		 * The second Target argument is the name up to its first dot, so
		 * "main.1.com.evrivel.unreal.obb" gives "main"; a name without a dot is used whole.
		 */
		private static PoketicUpdateFiles.Target target(JSONObject file) throws JSONException {
			String name = file.getString("name");
			int dot = name.indexOf('.');
			return new PoketicUpdateFiles.Target(name, dot < 0 ? name : name.substring(0, dot),
					file.getLong("bytes"), file.getString("sha256"));
		}

		private void content(URL base, String version, long versionCode, PoketicUpdateFiles.Target[] targets) throws Exception {
			File directory = activity.getObbDir();
			// prepareObbs calls back matches, through this Check, for each file it verifies or
			// tries to reuse.
			PoketicUpdateFiles.prepareObbs(directory, activity.getPackageName(), versionCode, targets, this);
			// prepareObbs leaves only verified destinations, so each one still missing is fetched.
			List<PoketicUpdateFiles.Target> missing = new ArrayList<>();
			long needed = 0;
			for (PoketicUpdateFiles.Target target : targets) {
				File destination = PoketicUpdateFiles.child(directory, target.name);
				if (destination.isFile()) continue;
				missing.add(target);
				needed += target.bytes;
				// Bytes already held in a valid part are not counted again. For a 1000-byte target
				// with a valid 400-byte part, needed grows by 600.
				if (PoketicUpdateFiles.validPart(destination, target)) needed -= new File(directory, target.name + ".part").length();
			}
			// Content that is already complete returns without calling onUpdateAvailable.
			if (missing.isEmpty()) return;
			long totalNeeded = needed;
			ui(() -> callback.onUpdateAvailable(version, totalNeeded, true));
			long done = 0;
			for (PoketicUpdateFiles.Target target : missing) {
				done += download(new URL(base, target.name), PoketicUpdateFiles.child(directory, target.name), target, done, totalNeeded);
			}
		}

		private void selfUpdate(URL base, String version, boolean required, PoketicUpdateFiles.Target apk) throws Exception {
			ui(() -> callback.onUpdateAvailable(version, apk.bytes, required));
			File file = PoketicUpdateFiles.child(activity.getFilesDir(), apk.name);
			// An APK that is already in the files directory and matches its size and hash is
			// reused rather than downloaded again.
			if (!verify(file, apk.bytes, apk.hash, apk.name, false)) download(new URL(base, apk.name), file, apk, 0, apk.bytes);
			// Without install permission, the check opens the per-package settings screen and
			// ends. No session is created, and the check finishes without installing or
			// proceeding.
			if (!activity.getPackageManager().canRequestPackageInstalls()) {
				Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + activity.getPackageName()));
				ui(() -> {
					activity.startActivity(settings);
					callback.onWaitingForPermission();
				});
				return;
			}
			// onInstalling is posted only after the session has been committed.
			install(file, base);
			ui(callback::onInstalling);
		}

		/**
		 * Copies the APK into a full-install session as base.apk, records the pending install, and
		 * commits the session with a PendingIntent back to the gate activity.
		 */
		private void install(File apk, URL manifest) throws Exception {
			PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
			int sessionId = installer.createSession(
					new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			try (PackageInstaller.Session session = installer.openSession(sessionId)) {
				// The stream is closed before the commit, so that every byte is in the session.
				try (InputStream input = new FileInputStream(apk);
						OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
					byte[] buffer = new byte[64 * 1024];
					for (int count; (count = input.read(buffer)) > 0; ) output.write(buffer, 0, count);
					// fsync flushes the written bytes to the session's storage before the stream
					// closes.
					session.fsync(output);
				}
				// 24 random bytes encode to 32 URL-safe Base64 characters without padding.
				byte[] random = new byte[24];
				RANDOM.nextBytes(random);
				String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
				// Kept in preferences, since the result may reach a new process.
				pending(activity).edit().putInt("session", sessionId).putString("token", token)
						.putBoolean("preflight", mode == PREFLIGHT).putBoolean("manual", mode == MANUAL)
						.putString("manifest", manifest.toString()).commit();
				// The token travels in the result intent. takeInstallResult compares it, together
				// with the session id, with the record written just above.
				Intent result = new Intent(activity, PoketicUpdateGateActivity.class)
						.setAction(ACTION_INSTALL_RESULT).putExtra(EXTRA_INSTALL_TOKEN, token);
				// Mutable, so that PackageInstaller can add its status extras.
				session.commit(PendingIntent.getActivity(activity, sessionId, result,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
			}
		}

		/**
		 * Connect times out after 15 s and read after 30 s, and both surface through describe as
		 * "could not be reached". getResponseCode is the call that sends the request.
		 */
		private static HttpURLConnection open(URL url, long offset) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// A Range header is sent only when resuming from an existing part.
			if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
			int code = connection.getResponseCode();
			// 200 is always accepted, but 206 only when a range was requested. Offset 0 with a 206
			// answer, or any other code, is rejected.
			if (code != HttpURLConnection.HTTP_OK && (code != HttpURLConnection.HTTP_PARTIAL || offset == 0)) {
				connection.disconnect();
				throw new Failure("The update server answered HTTP " + code + " for " + url.getPath() + ".");
			}
			return connection;
		}

		/**
		 * Reads the whole body into memory, so it is used only for the manifest; the connection is
		 * closed even when reading fails.
		 */
		private static byte[] get(URL url) throws Exception {
			HttpURLConnection connection = open(url, 0);
			try (InputStream input = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = input.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
				return bytes.toByteArray();
			} finally {
				connection.disconnect();
			}
		}

		/** Resumes the destination's part, checks it and puts it in place; returns the bytes fetched. */
		private long download(URL url, File destination, PoketicUpdateFiles.Target target, long totalDone, long totalNeeded) throws Exception {
			// have is how much of the part already exists, which becomes the resume offset.
			File part = PoketicUpdateFiles.preparePart(destination, target);
			long have = part.length();
			long fetched = 0;
			// A part that is already as long as the target skips the network and goes straight to
			// verification.
			if (have < target.bytes) {
				HttpURLConnection connection = open(url, have);
				// A 206 answer continues the part; a 200 answer starts it over.
				boolean append = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
				// With append false, FileOutputStream truncates the part, so a 200 answer rewrites
				// the file from its first byte.
				if (!append) have = 0;
				try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part, append)) {
					byte[] buffer = new byte[64 * 1024];
					long reported = 0;
					for (int count; (count = input.read(buffer)) > 0; ) {
						// Data beyond the expected size aborts the download before it is written,
						// so the part never grows past target.bytes.
						if (have + count > target.bytes) throw new Failure(target.name + " is larger than expected.");
						output.write(buffer, 0, count);
						have += count;
						fetched += count;
						// With full 64 KiB reads, a report is made every 4 reads (262144 bytes)
						// and once at the final byte. The values are copied into locals because
						// the lambda needs effectively final ones.
						if (have == target.bytes || fetched - reported >= REPORT_STEP) {
							reported = fetched;
							long fileDone = have;
							long done = totalDone + fetched;
							ui(() -> callback.onDownloadProgress(target.name, fileDone, target.bytes, done, totalNeeded));
						}
					}
				} finally {
					connection.disconnect();
				}
			}
			// A part that fails the size or hash check is deleted, so the next attempt starts
			// again from byte 0.
			if (!verify(part, target.bytes, target.hash, target.name, false)) {
				PoketicUpdateFiles.remove(part);
				throw new Failure(target.name + " did not match its size or checksum.");
			}
			PoketicUpdateFiles.finishPart(part, destination);
			// Only the bytes fetched in this call are returned, matching the way content counted
			// needed without resumed bytes.
			return fetched;
		}

		/** For prepareObbs: a target's own file is being verified, any other OBB is tried for reuse. */
		@Override
		public boolean matches(File file, long expected, String hash) throws Exception {
			// Files that are not among the manifest's names are reported as local copies instead
			// of as verification.
			return verify(file, expected, hash, file.getName(), !targetNames.contains(file.getName()));
		}

		/** Size first, then SHA-256; a missing file is no match. */
		private boolean verify(File file, long expected, String hash, String name, boolean localCopy) throws Exception {
			// Comparing sizes first avoids hashing a file that cannot match.
			if (!file.isFile() || file.length() != expected) return false;
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream input = new FileInputStream(file)) {
				byte[] buffer = new byte[64 * 1024];
				long done = 0;
				long reported = 0;
				for (int count; (count = input.read(buffer)) > 0; ) {
					digest.update(buffer, 0, count);
					done += count;
					if (done == expected || done - reported >= REPORT_STEP) {
						reported = done;
						long at = done;
						// Verification reports at the same steps as downloads: every 256 KiB and
						// once at the end.
						ui(localCopy ? () -> callback.onLocalCopyProgress(name, at, expected)
								: () -> callback.onVerificationProgress(name, at, expected));
					}
				}
			}
			// forDigit writes lowercase hex, and the case-insensitive comparison also accepts
			// manifest hashes written in uppercase.
			StringBuilder hex = new StringBuilder();
			for (byte value : digest.digest()) {
				hex.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
			}
			return hex.toString().equalsIgnoreCase(hash);
		}
	}
}
