/*
 * Zips a small game folder with Compress, unpacks it with Decompress, and checks that both files
 * come back byte for byte. They must come back under a folder with the game's own name, which
 * contains a space. The photo is 5000 bytes of a repeating 0..255 pattern, so any lost or changed
 * byte shows.
 */
package com.alvovan.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.utils.zip.Compress;
import com.alvovan.lib.utils.zip.Decompress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A game folder zipped for upload unzips (as downloads do) to the same folder. */
@RunWith(RobolectricTestRunner.class)
public class CompressTest {

	/**
	 * The folder and everything in it are deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zippedGameFolderUnzipsWithItsFolderAsRoot() throws Exception {
		File game = tmp.newFolder("My Game");
		new File(game, "photo0").mkdirs();
		byte[] plist = "<plist/>".getBytes("UTF-8");
		byte[] photo = new byte[5000];
		for (int i = 0; i < photo.length; i++) {
			// The cast wraps every 256 values, so i = 300 gives 44.
			photo[i] = (byte) i;
		}
		Files.write(new File(game, "albumModal.plist").toPath(), plist);
		Files.write(new File(game, "photo0/photo.jpg").toPath(), photo);

		File zip = new File(tmp.getRoot(), "My Game.ttb");
		assertTrue(Compress.zipFileAtPath(game.getAbsolutePath(), zip.getAbsolutePath()));

		File out = tmp.newFolder("out");
		assertTrue(Decompress.decompress(zip.getAbsolutePath(), out.getAbsolutePath() + File.separator));
		// Entries keep the zipped folder as their root: out/My Game/....
		assertArrayEquals(plist, Files.readAllBytes(new File(out, "My Game/albumModal.plist").toPath()));
		assertArrayEquals(photo, Files.readAllBytes(new File(out, "My Game/photo0/photo.jpg").toPath()));
	}
}
