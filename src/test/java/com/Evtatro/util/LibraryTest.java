/*
 * Exercises standalone helpers under Robolectric with native graphics: the update-response XML
 * parser, image down-scaling, file digests, the asset-driven country, frequency, setting and
 * rating lists, the permission-result check and the reset of BuildData's static fields. Each test
 * builds its own input, mostly as files under the TemporaryFolder rule, calls the helper and
 * checks either the returned value or the file it wrote.
 */
package com.Evtatro.util;

import static org.junit.Assert.*;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.evmero.upgrade.Objects.BuildData;
import com.evmero.upgrade.Objects.ErrorCode;
import com.evmero.upgrade.Utils.MD5;
import com.evmero.upgrade.Utils.PullParserXml;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

/** The library calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
	/**
	 * A fresh directory for each test; the source image, the scaled copy, the digest input and the
	 * copied assets all live here and go away with it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps literal XML in a UTF-8 stream for getServerData; the Object it returns is an ErrorCode
	 * or null in the cases below.
	 */
	private static Object parse(String xml) throws Exception {
		return new PullParserXml().getServerData(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void serverDataStopsAtTheFirstPayloadTag() throws Exception {
		// A Spi element inside Version, ahead of Patch, still ends the parse with code 2000, as
		// does a bare Basic directly under App; an App holding only an unknown child gives null,
		// and so does a null stream.
		Object result = parse("<Response><App name=\"padtv\"><Version Updated=\"1\"><Basic/>"
				+ "<Spi id=\"1\" MD5=\"x\"/><Patch id=\"2\"/></Version></App></Response>");
		assertEquals(2000, ((ErrorCode) result).getErrorCode());
		assertEquals(2000, ((ErrorCode) parse("<Response><App name=\"padtv\"><Basic id=\"1\"/></App></Response>")).getErrorCode());
		assertNull(parse("<Response><App name=\"padtv\"><Other/></App></Response>"));
		assertNull(new PullParserXml().getServerData(null));
	}

	/**
	 * Compares one /proc/self/fd entry with the file; an entry that closes between the listing and
	 * the check throws and is counted as not the file.
	 */
	private static boolean same(Path fd, File file) {
		try {
			return Files.isSameFile(fd, file.toPath());
		} catch (Exception closed) {
			return false;
		}
	}

	@Test
	public void imageScaleZoomWritesASmallerJpeg() throws Exception {
		// A 1600x1200 image is scaled with width 800 and height 0; the expected 800x600 shows the
		// height comes from the aspect ratio, 1200 * 800 / 1600 = 600.
		Bitmap big = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		big.eraseColor(Color.BLUE);
		File src = tmp.newFile("big.png");
		try (FileOutputStream out = new FileOutputStream(src)) {
			big.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The test never creates the cache subdirectory, so the decode below only succeeds if the
		// call makes it.
		String cache = tmp.getRoot() + "/cache/small.jpg";
		ImageUtil.imageScaleZoom(src.getPath(), cache, 800, 0, 80, RuntimeEnvironment.getApplication());
		Bitmap small = BitmapFactory.decodeFile(cache);
		assertEquals(800, small.getWidth());
		assertEquals(600, small.getHeight());
		// Lists this process's open descriptors through Linux /proc and requires that none of them
		// still points at the source PNG, so the scaler must have closed its input.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertEquals("open handles on the source", 0, fds.filter(fd -> same(fd, src)).count());
		}
	}

	@Test
	public void md5sumOfAFile() throws Exception {
		// The file holds the three ASCII bytes of "abc" and is compared against a fixed
		// lowercase-hex digest; a path that does not exist gives null rather than an exception.
		File f = tmp.newFile("abc");
		Files.write(f.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new MD5().md5sum(f.getPath()));
		assertNull(new MD5().md5sum(tmp.getRoot() + "/missing"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void assetsListsComeFromTheAssetAndResources() throws Exception {
		// initAssetsResource copies assets into the given directory; the country list file must
		// come out non-empty.
		AssetsUtil util = new AssetsUtil(RuntimeEnvironment.getApplication(), tmp.getRoot().getPath());
		util.initAssetsResource();
		assertTrue(new File(tmp.getRoot(), "Genia_country_list").length() > 0);
		// Called twice, yet the size checked below still equals the resource array's length, so a
		// repeated call does not add duplicate entries.
		util.initCountryList();
		util.initCountryList();
		List<HashMap<String, Object>> countries = util.getCountryList();
		String[] names = RuntimeEnvironment.getApplication().getResources()
				.getStringArray(com.welvivo.usbtv.R.array.country_name_array);
		assertEquals(names.length, countries.size());
		// The last country is expected to be USA; its country_index is matched against every
		// freq_index, and the matching freq_list must not be empty.
		HashMap<String, Object> usa = countries.get(countries.size() - 1);
		assertEquals("USA", usa.get("country_name"));
		int index = (Integer) usa.get("country_index");
		boolean found = false;
		for (HashMap<String, Object> freqs : util.getFreqList()) {
			if ((Integer) freqs.get("freq_index") == index) {
				found = !((List<HashMap<String, Object>>) freqs.get("freq_list")).isEmpty();
			}
		}
		assertTrue("USA has its frequency list", found);
		// The argument selects the list: 1 gives five settings and 2 gives four.
		util.initSettingList(1);
		assertEquals(5, util.getSettingList().size());
		util.initSettingList(2);
		assertEquals(4, util.getSettingList().size());
		util.initPGList();
		// 36 entries, as many as the parental grid has cells; entry 7 must hold 1.
		assertEquals(36, util.getPGList().size());
		assertEquals(Integer.valueOf(1), util.getPGList().get(7));
	}

	@Test
	public void permissionGrantAndBuildData() {
		// An empty results array counts as not granted, and so does any denied entry; only an
		// array where every entry is granted passes.
		assertFalse(PermissionUtil.hasBeGranted(new int[0]));
		assertFalse(PermissionUtil.hasBeGranted(new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }));
		assertTrue(PermissionUtil.hasBeGranted(new int[] { PackageManager.PERMISSION_GRANTED }));
		// Both statics are set to non-default values first, so the asserts prove that Init
		// overwrites them: Id back to null, SpiEnable to false and WipeDataEnable to "Disable".
		BuildData.Id = "x";
		BuildData.SpiEnable = true;
		BuildData.Init();
		assertNull(BuildData.Id);
		assertFalse(BuildData.SpiEnable);
		assertEquals("Disable", BuildData.WipeDataEnable);
	}
}
