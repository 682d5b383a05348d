/*
 * Launches the app under Robolectric through Start and checks which URL its Cordova WebView loads.
 * The result depends on a lastVersion.json written into the app's files directory beforehand.
 * Other tests seed the default SharedPreferences to check that a folder named there is removed at
 * start, and that a launch carrying a push extra stores a redirect flag. removeFiles runs after
 * every test, so no test sees another's files.
 */
package com.fennotix.m737729d3254141ce89a67d7e393779ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start paths: its files under the absolute files path, and default SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
    static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";
    /**
     * Tests write here directly, so the app must resolve this same absolute path as its files
     * directory for them to see any effect.
     */
    static final File FILES = new File("/data/data/com.fennotix.m737729d3254141ce89a67d7e393779ea/files");
    /**
     * Names www_5 as the current web folder, so a start resolves to FILES/www_5/index.html.
     */
    static final String LAST_VERSION = "{\"last_update\":{\"www_folder\":\"www_5\"}}";

    @After
    public void removeFiles() throws IOException {
        if (FILES.exists()) {
            try (Stream<Path> paths = Files.walk(FILES.toPath())) {
                // Reverse order puts every entry before its parent (www_4/js/app.js, then
                // www_4/js, then www_4), since File.delete does not remove a directory that still
                // holds anything.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // Also removes the package directory above, which File.delete only does once it is empty.
        FILES.getParentFile().delete();
    }

    static void write(String path, String text) throws IOException {
        File file = new File(FILES, path);
        // Creates missing folders so nested paths like www_4/js/app.js can be written; Files.write
        // replaces any existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String start() {
        // Each call launches a fresh activity, so a file written between two calls is read by the
        // second.
        return Start.loadedUrl(Start.launch(Start.launcher()));
    }

    @Test
    public void startsOnTheBundledLaunchPageWithoutLastVersion() {
        assertEquals(LAUNCH_PAGE, start());
    }

    @Test
    public void startsFromTheDownloadedWebFolder() throws IOException {
        write("lastVersion.json", LAST_VERSION);
        // FILES starts with a slash, so this yields three slashes after "file:".
        assertEquals("file://" + FILES + "/www_5/index.html", start());
    }

    @Test
    public void badLastVersionFallsBackToTheLaunchPage() throws IOException {
        // Truncated JSON, then valid JSON without www_folder: both leave the bundled page.
        write("lastVersion.json", "{\"last_update\":");
        assertEquals(LAUNCH_PAGE, start());
        write("lastVersion.json", "{\"last_update\":{\"folder\":\"www_5\"}}");
        assertEquals(LAUNCH_PAGE, start());
    }

    @Test
    public void deletesTheObsoleteWebFolderWithAllItHolds() throws IOException {
        write("lastVersion.json", LAST_VERSION);
        write("www_4/index.html", "<html></html>");
        write("www_4/js/app.js", "");
        write("www_5/index.html", "<html></html>");
        // commit writes synchronously, so the value is stored before the app starts; "4" names
        // www_4, which must go along with its js subfolder.
        preferences().edit().putString("versionFolderToDelete", "4").commit();
        start();
        assertFalse(new File(FILES, "www_4").exists());
        assertTrue(new File(FILES, "www_5/index.html").exists());
    }

    @Test
    public void emptyFolderToDeleteDeletesNothing() throws IOException {
        write("lastVersion.json", LAST_VERSION);
        write("www_/index.html", "<html></html>");
        // An empty value must not be taken as naming the folder www_, which stays.
        preferences().edit().putString("versionFolderToDelete", "").commit();
        start();
        assertTrue(new File(FILES, "www_/index.html").exists());
    }

    @Test
    public void storesTheRedirectFlagOnlyForAPushLaunch() {
        start();
        // A plain launcher start leaves the key unset.
        assertFalse(preferences().contains("redirectOnPushNotifications"));
        // Only this launch carries the com.parse.Data extra.
        Start.launch(Start.launcher().putExtra("com.parse.Data", "{\"alert\":\"New offer\"}"));
        assertEquals("true", preferences().getString("redirectOnPushNotifications", null));
    }
}
