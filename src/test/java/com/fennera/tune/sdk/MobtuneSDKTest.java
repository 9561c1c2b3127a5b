package com.fennera.tune.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import a.a.a.b.e;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobtuneSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initStoresTheMediaKeyAndBuildsTheInstanceThatGetReturns() {
        MobtuneSDK sdk = MobtuneSDK.init(app, "MEDIA_01");

        assertNotNull(sdk);
        assertEquals("MEDIA_01", e.c(app, "Key.MEDIA_CODE"));
        assertSame(sdk, MobtuneSDK.get(app));
    }

    @Test(expected = IllegalArgumentException.class)
    public void initRefusesAnEmptyMediaKey() {
        MobtuneSDK.init(app, "");
    }
}
