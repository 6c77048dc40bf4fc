/*
 * Robolectric tests of the audio cache service and its cache map: downloads served from stub
 * content, the local broadcasts they send, saving the map file and loading it back, deleting,
 * merging another map and naming files. setUp records six broadcast names, points the service at a
 * cache file named c and drains the startup work, so each test sees only its own broadcasts.
 */
package col.cole;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://media.example.com/audio/morning.wav";
    private static final String URL2 = "http://media.example.com/audio/noon.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> broadcasts;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The list holds each name without its prefix, in the order the broadcasts arrive.
        broadcasts = Host.record("col.cole.AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED");
        cache = Host.service(AudioCacheService.class);
        cache.switchCurrent("c", false);
        Host.run();
        // Clears what the switch produced so that every assertion starts from an empty list.
        broadcasts.clear();
    }

    private void downloadAll(String... urls) throws Exception {
        for (String url : urls) {
            assertTrue(cache.queueDownload(url));
        }
        Host.run();
    }

    @Test
    public void downloadLandsInCacheIsSavedAndLoadsBack() throws Exception {
        downloadAll(URL);
        // The cached file has to be as long as the stub file, showing that the whole body was
        // written.
        assertEquals(new File("stubs/content/media.example.com/audio/morning.wav").length(), new File(cache.getFilePath(URL)).length());
        assertTrue(cache.isCached(URL));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(URL).status);
        assertEquals("[DOWNLOADED, SAVED]", broadcasts.toString());

        // With the registered map dropped, getCacheMap can find the URL only if LOAD_CACHE read it
        // back from the saved file.
        AudioCacheService.registerCacheMap("c", null);
        Host.deliver(new Intent("col.cole.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        Host.run();
        assertEquals("LOADED", broadcasts.get(2));
        assertTrue(AudioCacheService.getCacheMap("c").isCached(URL));

        // Downloading an already cached URL answers ALREADY_IN_CACHE and starts no further
        // service.
        downloadAll(URL);
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(3));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void twoDownloadsEndTheActiveCountWithOneSave() throws Exception {
        downloadAll(URL, URL2);
        // Two downloads produce a single SAVED after both, and the service leaves the foreground
        // once none is active.
        assertEquals("[DOWNLOADED, DOWNLOADED, SAVED]", broadcasts.toString());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.read(app, "c").isCached(URL2));
    }

    @Test
    public void offlineOrHtmlDownloadsAreRefused() throws Exception {
        String page = "http://stream.example.com/radio/7.html";
        // An HTML page is refused as audio: its item ends as ERROR and no file is left behind.
        downloadAll(page);
        assertEquals("ERROR", broadcasts.get(0));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, queueDownload refuses at once and returns false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(URL2));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndKeepsItemReady() throws Exception {
        downloadAll(URL);
        File file = new File(cache.getFilePath(URL));
        assertTrue(cache.deleteFile(URL));
        Host.runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(URL));
        // Deleting removes the file but keeps the item, set back to READY.
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(URL).status);
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        cache.queueDownload(URL);
        // The switch to d comes before the queued download runs, yet the download still lands in
        // c's saved map, and d has no item for it.
        cache.switchCurrent("d", false);
        Host.run();
        assertTrue(AudioCacheMap.read(app, "c").isCached(URL));
        assertFalse(cache.hasItem(URL));
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void mergeAndDeleteFoldsTheLoadedMapIn() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(URL2, "noon.wav");
        other.write(app, "other");
        downloadAll(URL);
        // Merges the map saved as other into the current one, then deletes that file.
        Host.deliver(new Intent(app, AudioCacheLoader.class).putExtra("col.cole.extra.FILENAME", "other").putExtra("col.cole.extra.MERGE_AND_DELETE", true));
        Host.runUntil(() -> !app.getFileStreamPath("other").exists());
        assertTrue(cache.hasItem(URL2) && cache.isCached(URL));
        // Once its file is deleted, other is reported as not found.
        assertTrue(AudioCacheService.isNotFound(app, "other"));
    }

    @Test
    public void saveWithoutFilenameSavesCurrentFile() throws Exception {
        cache.setInCache(URL, true);
        Host.deliver(new Intent("col.cole.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.run();
        assertEquals("[SAVED]", broadcasts.toString());
        assertTrue(AudioCacheMap.read(app, "c").isCached(URL));
    }

    @Test
    public void mapRulesMergeAndFileNames() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener logs each key whose file the map deletes, together with whether the
        // deletion succeeded.
        AudioCacheMap own = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
        own.setFileName(URL, "mine.wav");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(URL, "theirs.wav");
        other.setStatus(URL2, CacheItem.CacheStatus.ERROR);
        new File(AudioCacheMap.getDirectory()).mkdirs();
        File theirs = new File(AudioCacheMap.getDirectory(), "theirs.wav");
        assertTrue(theirs.createNewFile());
        // The merge keeps own's file name for a URL both maps hold and deletes the other map's
        // file for it, but takes the other's item for a URL only that map holds.
        own.merge(other);
        assertEquals("mine.wav", own.getItem(URL).fileName);
        assertEquals(CacheItem.CacheStatus.ERROR, own.getItem(URL2).status);
        assertEquals("[" + URL + " true]", deleted.toString());
        assertFalse(theirs.exists());

        // Generated names keep the URL's extension and differ between URLs.
        String name = own.generateFileName(URL);
        assertTrue(name.endsWith(".wav"));
        assertNotEquals(name, own.generateFileName(URL2));
    }
}
