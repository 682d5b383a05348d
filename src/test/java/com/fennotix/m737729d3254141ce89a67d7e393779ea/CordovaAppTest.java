package com.fennotix.m737729d3254141ce89a67d7e393779ea;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
    static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";

    @Test
    public void startsOnTheBundledLaunchPageWithoutLastVersion() {
        assertEquals(LAUNCH_PAGE, Start.loadedUrl(Start.launch(null)));
    }
}
