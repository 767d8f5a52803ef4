/*
 * Unit tests for the static helpers of PoketicUpdateFiles, run in a JUnit temporary folder that
 * stands for the OBB directory. They check three things: that a verified older copy is reused,
 * that a partial file is kept only while its size:hash marker matches, and that unsafe names and
 * links are refused.
 */
package com.evrivel.unreal;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PoketicUpdateFilesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Here a file "verifies" when its text is the expected hash.
	private static final PoketicUpdateFiles.Verifier TEXT_IS_HASH = (file, bytes, hash) ->
			file.isFile() && file.length() == bytes && hash.equals(new String(Files.readAllBytes(file.toPath())));

	/**
	 * Creates or overwrites a file at the folder root, writing the text in the platform's default
	 * encoding.
	 */
	private File write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	public void anOlderVerifiedCopyIsReusedAndStaleFilesGoButNewerVersionsStay() throws Exception {
		write("main.1.pkg.obb", "new");
		File stalePatch = write("patch.1.pkg.obb", "old");
		File stalePart = write("main.0.pkg.obb.part", "ol");
		File newer = write("main.5.pkg.obb", "later");
		File unrelated = write("notes.txt", "kept");
		// Version 2 has one main target of 3 bytes with hash "new". main.1 holds exactly "new", so
		// the verifier accepts it and it ends up as main.2. main.5 is above version 2, so it
		// stays.
		PoketicUpdateFiles.prepareObbs(folder.getRoot(), "pkg", 2,
				new PoketicUpdateFiles.Target[] {new PoketicUpdateFiles.Target("main.2.pkg.obb", "main", 3, "new")}, TEXT_IS_HASH);
		assertEquals("new", new String(Files.readAllBytes(new File(folder.getRoot(), "main.2.pkg.obb").toPath())));
		assertFalse(new File(folder.getRoot(), "main.1.pkg.obb").exists());
		assertFalse(stalePatch.exists());
		assertFalse(stalePart.exists());
		assertTrue(newer.exists());
		assertTrue(unrelated.exists());
	}

	@Test
	public void aPartIsKeptOnlyWhileItsMarkerNamesTheSameTarget() throws Exception {
		File destination = new File(folder.getRoot(), "main.1.pkg.obb");
		PoketicUpdateFiles.Target target = new PoketicUpdateFiles.Target(destination.getName(), "main", 6, "abc");
		write("main.1.pkg.obb.part", "par");
		write("main.1.pkg.obb.part.sha256", "6:abc");
		// The marker "6:abc" is the target's size and hash, so the 3-byte part survives.
		assertEquals(3, PoketicUpdateFiles.preparePart(destination, target).length());
		PoketicUpdateFiles.Target changed = new PoketicUpdateFiles.Target(destination.getName(), "main", 6, "def");
		// Only the hash differs, yet the part is dropped and the marker is rewritten for the new
		// target.
		assertFalse(PoketicUpdateFiles.preparePart(destination, changed).exists());
		assertEquals("6:def", new String(Files.readAllBytes(new File(folder.getRoot(), "main.1.pkg.obb.part.sha256").toPath())));
	}

	@Test
	public void unsafeNamesAndLinksAreRefused() throws Exception {
		File root = folder.getRoot();
		for (String name : new String[] {"..", ".", "../main.1.pkg.obb", "a\\b"}) {
			assertThrows(IOException.class, () -> PoketicUpdateFiles.child(root, name));
		}
		// The link points to a regular file in the same temporary folder, so the link itself at
		// the target's name is what makes prepareObbs fail.
		Files.createSymbolicLink(new File(root, "main.1.pkg.obb").toPath(), folder.newFile("outside").toPath());
		assertThrows(IOException.class, () -> PoketicUpdateFiles.prepareObbs(root, "pkg", 1,
				new PoketicUpdateFiles.Target[] {new PoketicUpdateFiles.Target("main.1.pkg.obb", "main", 1, "x")}, TEXT_IS_HASH));
	}
}
