package com.vellatia.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TKUserServiceSDKTest {
    StubServer server;
    TKUserServiceSDK sdk;

    static class Result {
        TKUserServiceCode code;
        String msg;
    }

    static Result call(Consumer<Callback> job) throws Exception {
        Result result = new Result();
        CountDownLatch done = new CountDownLatch(1);
        job.accept((code, msg) -> {
            result.code = code;
            result.msg = msg;
            done.countDown();
        });
        assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
        return result;
    }

    @Before
    public void setUp() throws Exception {
        Field instance = TKUserServiceSDK.class.getDeclaredField("sdkInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new StubServer();
        sdk = TKUserServiceSDK.getInstance(RuntimeEnvironment.getApplication());
        sdk.setBaseUrlString("localhost:" + server.port);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginSignsInThenLogsInAsTheSavedUser() throws Exception {
        sdk.setCustomerUserId("cu-1");
        sdk.setAppsflyerDeviceId("af-1");
        Result first = call(sdk::login);
        assertEquals(first.msg, TKUserServiceCode.SUCCESS, first.code);
        String id = sdk.getUserId();
        JSONObject user = server.users.get(id);
        assertEquals("cu-1", user.getString("customer_user_id"));
        assertEquals("af-1", user.getString("appsflyer_device_id"));
        assertEquals(id, new JSONObject(sdk.getUserInfo()).getString("user_id"));
        assertTrue(new JSONObject(sdk.getUserEnv()).has("user_count"));

        Result second = call(sdk::login);
        assertEquals(TKUserServiceCode.SUCCESS, second.code);
        assertEquals(id, sdk.getUserId());
        assertEquals(1, server.users.size());
    }
}
