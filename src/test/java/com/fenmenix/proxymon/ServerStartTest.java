/*
 * Tests how the app starts its server. The first opening of the capture page asks for the internet
 * and external storage permissions. A server binary whose banner names a different program has its
 * execute permission removed.
 */
package com.fenmenix.proxymon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerStartTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstCapturePageStartsServerAndAsksPermissions() throws Exception {
        openCaptures();
        assertArrayEquals(new String[] {Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void bannerWithoutBinaryNameClearsExecuteFlag() throws Exception {
        File binary = folder.newFile("libproxymon.so");
        // The script prints a banner ending in "other" instead of the expected name. Once that
        // banner is logged, the binary must no longer be executable.
        Files.write(binary.toPath(), "#!/bin/sh\necho '# proxymon 1.0 other'\n".getBytes());
        binary.setExecutable(true);
        start(folder.getRoot().getPath());
        click(R.id.toggle_service_button);
        waitFor(() -> logHas("# proxymon"));
        assertFalse(binary.canExecute());
    }
}
