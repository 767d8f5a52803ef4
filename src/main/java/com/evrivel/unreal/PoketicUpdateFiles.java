/*
 * Manages update files inside a single directory, resolving every name through child, which
 * rejects separators, dot names, symbolic links and non-file entries. A download stages into
 * "<name>.part", with a "<name>.part.sha256" marker that holds "bytes:hash". preparePart keeps a
 * part whose marker matches and otherwise resets it, and finishPart renames the part onto the
 * destination and then drops the marker. prepareObbs reconciles the directory with the target
 * list: it reuses verified files, moves them onto their target names, and deletes stale matches.
 * Call preparePart before writing a part and finishPart after it is complete.
 */
package com.evrivel.unreal;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Small, dependency-free helpers for the updater's package storage.  Partial
// files are bound to an exact package fingerprint (size and hash).
final class PoketicUpdateFiles {
	/**
	 * One expected file: its name in the directory, a role prefix matched against older files as
	 * the role followed by a dot, and its exact size and hash.
	 */
	static final class Target {
		final String name;
		final String role;
		final long bytes;
		final String hash;

		Target(String name, String role, long bytes, String hash) {
			this.name = name;
			this.role = role;
			this.bytes = bytes;
			this.hash = hash;
		}
	}

	interface Verifier {
		boolean matches(File file, long expected, String hash) throws Exception;
	}

	/**
	 * The canonical comparison fails when the entry resolves elsewhere, for example a symbolic
	 * link, because its canonical path then differs from the root's canonical path plus the name.
	 */
	static File child(File root, String name) throws IOException {
		// Files must stay in their trusted directory.
		if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
			throw new IOException("Unsafe update filename.");
		}
		File result = new File(root, name);
		if (!result.getCanonicalFile().equals(new File(root.getCanonicalFile(), name))) {
			throw new IOException("Update file cannot be a symbolic link.");
		}
		if (result.exists() && !result.isFile()) throw new IOException("Update path is not a regular file.");
		return result;
	}

	static void remove(File file) throws IOException {
		// Validating through child first makes a symbolic link or a directory raise an error
		// instead of being deleted; a missing file is left as it is.
		child(file.getParentFile(), file.getName());
		if (file.exists() && !file.delete()) throw new IOException("An old update file is locked.");
	}

	/**
	 * For example, a target of 1048576 bytes gives 1048576, then a colon, then its hash string.
	 */
	static String token(Target target) {
		return target.bytes + ":" + target.hash;
	}

	static boolean validPart(File destination, Target target) throws IOException {
		File part = child(destination.getParentFile(), destination.getName() + ".part");
		File marker = child(destination.getParentFile(), destination.getName() + ".part.sha256");
		// The 128-byte cap keeps the int cast and the buffer small; a part longer than its target
		// cannot be a prefix of it, so it fails.
		if (!part.isFile() || part.length() > target.bytes || !marker.isFile() || marker.length() > 128) return false;
		byte[] value = new byte[(int) marker.length()];
		try (DataInputStream input = new DataInputStream(new FileInputStream(marker))) {
			input.readFully(value);
		}
		return token(target).equals(new String(value, StandardCharsets.US_ASCII));
	}

	// Prepare the resumable ".part" sibling of the destination. When the existing
	// part does not match the target, it is removed and a fresh marker is written and synced.
	static File preparePart(File destination, Target target) throws IOException {
		File part = child(destination.getParentFile(), destination.getName() + ".part");
		File marker = child(destination.getParentFile(), destination.getName() + ".part.sha256");
		// The old part is deleted before the new marker is written, so stale bytes are never
		// paired with a fresh marker; the part file itself is created by the caller.
		if (!validPart(destination, target)) {
			remove(part);
			remove(marker);
			try (FileOutputStream output = new FileOutputStream(marker)) {
				output.write(token(target).getBytes(StandardCharsets.US_ASCII));
				output.getFD().sync();
			}
		}
		return part;
	}

	static void finishPart(File part, File destination) throws IOException {
		child(destination.getParentFile(), destination.getName());
		// The marker is removed only after the rename succeeds, so a failed rename leaves both the
		// part and its marker in place for a later resume.
		remove(destination);
		if (!part.renameTo(destination)) throw new IOException("The update file could not be finalized.");
		remove(child(destination.getParentFile(), destination.getName() + ".part.sha256"));
	}

	// Reuse byte/hash verified local OBBs for the targets and remove the other
	// matching OBB files that are not needed any more.
	static void prepareObbs(File directory, String slug, long ceiling, Target[] targets, Verifier verifier) throws Exception {
		// Matches names such as main.12.<slug>.obb and their .part, .part.sha256 and .reuse
		// siblings; versions above ceiling, or too large for a long, are never touched.
		Pattern pattern = Pattern.compile("(main|patch)\\.([0-9]+)\\." + Pattern.quote(slug) + "\\.obb(?:\\.part(?:\\.sha256)?|\\.reuse)?");
		File[] files = directory.listFiles();
		if (files == null) throw new IOException("Content storage is unavailable.");
		List<File> candidates = new ArrayList<>();
		for (File file : files) {
			Matcher matcher = pattern.matcher(file.getName());
			if (!matcher.matches()) continue;
			try {
				if (Long.parseLong(matcher.group(2)) <= ceiling) candidates.add(child(directory, file.getName()));
			} catch (NumberFormatException ignored) {
			}
		}

		File[] reused = new File[targets.length];
		Set<String> live = new HashSet<>();
		for (int index = 0; index < targets.length; index++) {
			Target target = targets[index];
			File direct = child(directory, target.name);
			if (verifier.matches(direct, target.bytes, target.hash)) {
				reused[index] = direct;
			} else {
				// Only finished .obb files with the same role are tried as substitutes; .part,
				// marker and .reuse files end differently and are skipped.
				for (File old : candidates) {
					if (!old.getName().startsWith(target.role + ".") || !old.getName().endsWith(".obb")) continue;
					if (verifier.matches(old, target.bytes, target.hash)) {
						reused[index] = old;
						break;
					}
				}
			}
			// Keep a staging .part whose marker matches this target so the
			// download can resume.
			if (validPart(direct, target)) {
				live.add(target.name + ".part");
				live.add(target.name + ".part.sha256");
			}
		}
		for (int index = 0; index < targets.length; index++) {
			File destination = child(directory, targets[index].name);
			// When a target has no verified copy, any file at its name is deleted so that it gets
			// downloaded fresh.
			if (reused[index] == null) {
				remove(destination);
				continue;
			}
			if (!reused[index].equals(destination)) {
				remove(destination);
				if (!reused[index].renameTo(destination)) throw new IOException("The verified local package could not be reused.");
			}
			live.add(targets[index].name);
		}
		// Every candidate that is neither a target nor a resumable part is deleted, including
		// .reuse files and parts whose marker no longer matches; a file already renamed is gone,
		// so removing it does nothing.
		for (File stale : candidates) if (!live.contains(stale.getName())) remove(stale);
	}
}
