/*
 * Drives the user-service SDK against a local StubServer and checks both the callback each call
 * gives and what the server then holds. setUp clears the SDK's static instance by reflection and
 * points a new instance at the stub's port. call and expect turn each asynchronous call into a
 * blocking one with a latch, so the test thread reads a result only after its callback ran. Login
 * state is kept in the preferences file, the id file on external storage and the archive file in
 * the app's files directory; loginAsNewUser wipes the first two to act as a fresh device.
 */
package com.vellatia.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import com.vellatia.sdk.core.SdkCore;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.request2.ArchiveStatusRequest;
import com.vellatia.sdk.request2.FetchArchiveRequest;
import com.vellatia.sdk.request2.RawGetRequest;
import com.vellatia.sdk.request2.SaveArchiveRequest;
import com.vellatia.sdk.request2.SnsArchiveRequest;
import com.vellatia.sdk.request2.SnsBindRequest;
import com.vellatia.sdk.request2.UpdateArchiveRequest;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TKUserServiceSDKTest {
    StubServer server;
    TKUserServiceSDK sdk;
    Application app;

    /**
     * One callback's outcome, written on the callback's thread and read only after the latch
     * opens, which makes those writes visible to the test thread.
     */
    static class Result {
        TKUserServiceCode code;
        String msg;
    }

    /**
     * Hands the job a callback that stores code and message, then waits up to 20 seconds; a job
     * that never calls back fails the test with no callback.
     */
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

    static void expect(TKUserServiceCode code, Consumer<Callback> job) throws Exception {
        Result result = call(job);
        // The callback's message is the assertion text, so a wrong code shows the reason given
        // with it.
        assertEquals(result.msg, code, result.code);
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance lets getInstance below build a new SDK for this test
        // instead of handing back an earlier one.
        Field instance = TKUserServiceSDK.class.getDeclaredField("sdkInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new StubServer();
        app = RuntimeEnvironment.getApplication();
        sdk = TKUserServiceSDK.getInstance(app);
        sdk.setBaseUrlString("localhost:" + server.port);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    String login() throws Exception {
        expect(TKUserServiceCode.SUCCESS, sdk::login);
        return sdk.getUserId();
    }

    // the device forgets its user, as after a reinstall without the id file
    String loginAsNewUser() throws Exception {
        // Both stores have to go: the login test shows that with only the preferences cleared, the
        // id file brings back the old user.
        app.getSharedPreferences("com.vellatia.sdk.userservice", 0).edit().clear().commit();
        idFile().delete();
        return login();
    }

    static File idFile() {
        // Sits in external storage, outside the app's preferences, and holds just the bare user
        // id, as the login test reads it back.
        return new File(Environment.getExternalStorageDirectory(), "user.txt");
    }

    @Test
    public void oneInstancePerProcessAndNoNullContext() {
        assertSame(sdk, TKUserServiceSDK.getInstance(app));
        assertThrows(IllegalArgumentException.class, () -> TKUserServiceSDK.getInstance(null));
    }

    @Test
    public void loginSignsInThenLogsInAsTheSavedUser() throws Exception {
        // Before any login the id is empty and both info and environment are empty JSON objects.
        assertEquals("", sdk.getUserId());
        assertEquals("{}", sdk.getUserInfo());
        assertEquals("{}", sdk.getUserEnv());
        sdk.setCustomerUserId("cu-1");
        // An empty customer id, a null device id and an empty base url are ignored: the earlier
        // values still reach the server and login still reaches the stub.
        sdk.setCustomerUserId("");
        sdk.setAppsflyerDeviceId("af-1");
        sdk.setAppsflyerDeviceId(null);
        sdk.setBaseUrlString("");

        String id = login();
        JSONObject user = server.users.get(id);
        assertEquals("cu-1", user.getString("customer_user_id"));
        assertEquals("af-1", user.getString("appsflyer_device_id"));
        assertEquals(id, new JSONObject(sdk.getUserInfo()).getString("user_id"));
        assertTrue(new JSONObject(sdk.getUserEnv()).has("user_count"));
        assertEquals(id, new String(Files.readAllBytes(idFile().toPath())));

        // A second login reuses the saved id rather than signing up again.
        assertEquals(id, login());
        // without the saved id the id file names the user
        app.getSharedPreferences("com.vellatia.sdk.userservice", 0).edit().clear().commit();
        assertEquals(id, login());
        // All three logins resolved to the same single user on the server.
        assertEquals(1, server.users.size());
    }

    @Test
    public void loginAsAUserTheServerLostSignsUpOnce() throws Exception {
        // syncUserId only stores the id locally; the server still has no users.
        sdk.syncUserId("lost");
        assertEquals("lost", sdk.getUserId());
        assertTrue(server.users.isEmpty());

        // The server does not know the stored id, so login signs up a new user and reports
        // USER_FORCE_SIGNUP instead of SUCCESS; the next login is an ordinary success with that
        // new id.
        expect(TKUserServiceCode.USER_FORCE_SIGNUP, sdk::login);
        String id = sdk.getUserId();
        assertNotEquals("lost", id);
        assertEquals(id, login());
    }

    @Test
    public void updateUserInfo() throws Exception {
        expect(TKUserServiceCode.PARAMS_INVALID, cb -> sdk.updateUserInfo("", cb));
        // Updates made before login are answered USER_NOT_LOGIN yet kept: after login the server
        // holds nickname Ann and level 2, so keys from both calls merge and the later level wins.
        expect(TKUserServiceCode.USER_NOT_LOGIN, cb -> sdk.updateUserInfo("{\"nickname\":\"Ann\",\"level\":1}", cb));
        expect(TKUserServiceCode.USER_NOT_LOGIN, cb -> sdk.updateUserInfo("{\"level\":2}", cb));
        String id = login();
        assertEquals("Ann", server.users.get(id).getString("nickname"));
        assertEquals(2, server.users.get(id).getInt("level"));

        // Text that is not a JSON object is rejected even when logged in.
        expect(TKUserServiceCode.PARAMS_INVALID, cb -> sdk.updateUserInfo("level 3", cb));
        expect(TKUserServiceCode.SUCCESS, cb -> sdk.updateUserInfo("{\"level\":3}", cb));
        assertEquals(3, server.users.get(id).getInt("level"));
        assertEquals(3, new JSONObject(sdk.getUserInfo()).getInt("level"));
    }

    @Test
    public void deviceTokenIsSentOncePerToken() throws Exception {
        String id = login();
        sdk.setDeviceToken("token-1");
        // requests run in order on one thread, so this answer comes after the token's
        call(cb -> sdk.fetchMails(0, cb));
        // remove both reads and deletes the token, so the next check can tell whether the same
        // token was sent again.
        assertEquals("token-1", server.users.get(id).remove("device_token"));

        sdk.setDeviceToken("token-1");
        call(cb -> sdk.fetchMails(0, cb));
        // Setting an unchanged token sends nothing.
        assertFalse(server.users.get(id).has("device_token"));

        // a report the server refused is sent again
        JSONObject user = server.users.remove(id);
        // With the user gone from the server this report fails; after the user is restored,
        // setting the same token again does send it.
        sdk.setDeviceToken("token-2");
        call(cb -> sdk.fetchMails(0, cb));
        server.users.put(id, user);
        sdk.setDeviceToken("token-2");
        call(cb -> sdk.fetchMails(0, cb));
        assertEquals("token-2", server.users.get(id).getString("device_token"));
    }

    @Test
    public void setUserIdUpdatesThatUserAndSyncUserIdStaysLocal() throws Exception {
        expect(TKUserServiceCode.PARAMS_INVALID, cb -> sdk.setUserId("", cb));
        String first = login();
        loginAsNewUser();
        // Dropping platform lets the later check prove that setUserId sent an update for that
        // user, one that sets platform to android.
        server.users.get(first).remove("platform");

        expect(TKUserServiceCode.SUCCESS, cb -> sdk.setUserId(first, cb));
        assertEquals("android", server.users.get(first).getString("platform"));
        assertEquals(first, sdk.getUserId());
        // An id the server does not know gives USER_NOT_FOUND.
        expect(TKUserServiceCode.USER_NOT_FOUND, cb -> sdk.setUserId("nobody", cb));

        sdk.syncUserId("local-only");
        // The empty id is ignored, and neither sync call creates a user on the server.
        sdk.syncUserId("");
        assertEquals("local-only", sdk.getUserId());
        assertFalse(server.users.containsKey("local-only"));
    }

    @Test
    public void linkAndFetchThirdPartyArchive() throws Exception {
        TKUserServiceThirdPartyType google = TKUserServiceThirdPartyType.GOOGLE;
        // Linking needs a logged-in user; once logged in, a null type or an empty account id is
        // PARAMS_INVALID.
        expect(TKUserServiceCode.USER_NOT_LOGIN, cb -> sdk.linkThirdPartyAccount(google, "g-1", cb));
        String owner = login();
        expect(TKUserServiceCode.PARAMS_INVALID, cb -> sdk.linkThirdPartyAccount(null, "g-1", cb));
        expect(TKUserServiceCode.PARAMS_INVALID, cb -> sdk.fetchThirdPartyArchive(google, "", cb));
        expect(TKUserServiceCode.SUCCESS, cb -> sdk.linkThirdPartyAccount(google, "g-1", cb));
        // A linked account whose owner has no archive yet still answers SUCCESS, with empty
        // content.
        Result none = call(cb -> sdk.fetchThirdPartyArchive(google, "g-1", cb));
        assertEquals(TKUserServiceCode.SUCCESS, none.code);
        assertEquals("", new JSONObject(none.msg).getString("content"));
        // This archive belongs to the first user and is later reached through account g-1.
        expect(TKUserServiceCode.SUCCESS, cb -> sdk.saveArchive("castle:3", "level 7", cb));

        String other = loginAsNewUser();
        // An account nobody linked gives THIRD_PARTY_ACCOUNT_NOT_LINKED.
        expect(TKUserServiceCode.THIRD_PARTY_ACCOUNT_NOT_LINKED, cb -> sdk.fetchThirdPartyArchive(google, "g-2", cb));
        // Fetching through another user's linked account returns that owner's archive but leaves
        // the current user unchanged.
        Result fetched = call(cb -> sdk.fetchThirdPartyArchive(google, "g-1", cb));
        assertEquals(TKUserServiceCode.SUCCESS, fetched.code);
        assertEquals("level 7", new JSONObject(fetched.msg).getString("summary"));
        assertEquals("castle:3", new JSONObject(fetched.msg).getString("content"));
        assertEquals(other, sdk.getUserId());

        expect(TKUserServiceCode.SUCCESS, cb -> sdk.linkThirdPartyAccount(TKUserServiceThirdPartyType.APPLE, "a-1", cb));

        // Linking an account another user holds answers THIRD_PARTY_ACCOUNT_HAS_BEEN_LINKED with
        // the owner's archive in the message and switches the SDK to that owner.
        Result linked = call(cb -> sdk.linkThirdPartyAccount(google, "g-1", cb));
        assertEquals(TKUserServiceCode.THIRD_PARTY_ACCOUNT_HAS_BEEN_LINKED, linked.code);
        assertEquals("castle:3", new JSONObject(linked.msg).getJSONObject("archive").getString("content"));
        assertEquals(owner, sdk.getUserId());

        // the account's owner has no archive
        Result noArchive = call(cb -> sdk.linkThirdPartyAccount(TKUserServiceThirdPartyType.APPLE, "a-1", cb));
        // Now logged in as the first user, linking a-1 switches back to its owner, the second
        // user, whose archive object carries empty content.
        assertEquals(TKUserServiceCode.THIRD_PARTY_ACCOUNT_HAS_BEEN_LINKED, noArchive.code);
        assertEquals("", new JSONObject(noArchive.msg).getJSONObject("archive").getString("content"));
        assertEquals(other, sdk.getUserId());
    }

    @Test
    public void saveFetchAndSyncArchive() throws Exception {
        expect(TKUserServiceCode.USER_NOT_LOGIN, sdk::fetchArchive);
        String id = login();
        // No archive yet is still SUCCESS, with an empty summary.
        Result empty = call(sdk::fetchArchive);
        assertEquals(TKUserServiceCode.SUCCESS, empty.code);
        assertEquals("", new JSONObject(empty.msg).getString("summary"));
        expect(TKUserServiceCode.PARAMS_INVALID, cb -> sdk.saveArchive("", "level 1", cb));

        // The first save goes straight to the server.
        expect(TKUserServiceCode.SUCCESS, cb -> sdk.saveArchive("gold=10", "level 1", cb));
        assertEquals("gold=10", server.archiveOf(id).getString("content"));
        assertEquals("level 1", server.archiveOf(id).getString("summary"));

        // three bytes a character, so the file's 1024-byte reads split some
        String gold = "gold=20 " + "\u91d1".repeat(400);
        // 8 ASCII bytes plus 400 three-byte characters make 1208 bytes. This second save stays
        // local: the server keeps the first content while a local fetch returns the new one.
        expect(TKUserServiceCode.SUCCESS, cb -> sdk.saveArchive(gold, "level 2", cb));
        assertEquals("gold=10", server.archiveOf(id).getString("content"));
        Result local = call(sdk::fetchArchive);
        assertEquals(gold, new JSONObject(local.msg).getString("content"));

        // syncArchive uploads the local archive, both content and summary.
        Result synced = call(sdk::syncArchive);
        assertEquals(TKUserServiceCode.SUCCESS, synced.code);
        assertEquals(gold, server.archiveOf(id).getString("content"));
        assertEquals("level 2", server.archiveOf(id).getString("summary"));
        // With nothing newer locally, syncArchive answers with just the text OK. and a period.
        Result nothing = call(sdk::syncArchive);
        assertEquals("OK.", nothing.msg);

        // with no local archive the server's becomes the local one
        new File(app.getFilesDir(), "content.txt").delete();
        Result remote = call(sdk::fetchArchive);
        assertEquals(gold, new JSONObject(remote.msg).getString("content"));
        // The downloaded content is written to content.txt as UTF-8, matching the multi-byte text
        // exactly.
        assertEquals(gold, new String(Files.readAllBytes(new File(app.getFilesDir(), "content.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void archiveRequestsAnswerTheCallbackTheyAreGiven() throws Exception {
        String id = login();
        Field field = TKUserServiceSDK.class.getDeclaredField("mSdkImpl");
        field.setAccessible(true);
        // The SDK's private core is read by reflection so each request class can be built and run
        // directly.
        SdkCore core = (SdkCore) field.get(sdk);
        // The order of these factories fixes the order of the expected codes below.
        List<Function<Callback, ApiRequest>> requests = Arrays.asList(
                cb -> new SaveArchiveRequest(core, id, cb), cb -> new UpdateArchiveRequest(core, id, cb),
                cb -> new ArchiveStatusRequest(core, id, cb), cb -> new FetchArchiveRequest(core, id, cb),
                cb -> new RawGetRequest(core, id, cb), cb -> new SnsBindRequest(core, id, cb),
                cb -> new SnsArchiveRequest(core, id, cb));
        List<TKUserServiceCode> codes = new ArrayList<>();
        for (Function<Callback, ApiRequest> request : requests) {
            // run is called on the test thread; call still waits for the callback each request
            // gives.
            codes.add(call(cb -> request.apply(cb).run()).code);
        }
        // the save and the bind succeed; the others lack a url, an archive id or an archive
        TKUserServiceCode ok = TKUserServiceCode.SUCCESS;
        TKUserServiceCode error = TKUserServiceCode.SDK_INTERNAL_ERROR;
        assertEquals(Arrays.asList(ok, error, error, error, error, ok, error), codes);
    }

    @Test
    public void mailsAndRewards() throws Exception {
        // All three mail calls need a login.
        expect(TKUserServiceCode.USER_NOT_LOGIN, cb -> sdk.fetchMails(0, cb));
        expect(TKUserServiceCode.USER_NOT_LOGIN, cb -> sdk.claimReward(new JSONObject(), cb));
        expect(TKUserServiceCode.USER_NOT_LOGIN, cb -> sdk.updateMailStatus(new JSONObject(), cb));
        login();

        // The test expects exactly two mails for this time argument.
        Result inbox = call(cb -> sdk.fetchMails(1768000000000L, cb));
        JSONArray mails = new JSONObject(inbox.msg).getJSONArray("mails");
        assertEquals(2, mails.length());

        JSONObject read = new JSONObject().put("mail_id", "welcome").put("status", "read");
        expect(TKUserServiceCode.SUCCESS, cb -> sdk.updateMailStatus(read, cb));
        // A Map is accepted as well as a JSONObject; a mail id the server does not have gives
        // SDK_INTERNAL_ERROR.
        expect(TKUserServiceCode.SDK_INTERNAL_ERROR, cb -> sdk.updateMailStatus(Collections.singletonMap("mail_id", "nope"), cb));
        Result all = call(cb -> sdk.fetchMails(0, cb));
        // The read status shows in the full mail list fetched with 0.
        assertTrue(all.msg.contains("\"status\":\"read\""));

        expect(TKUserServiceCode.SUCCESS, cb -> sdk.claimReward(Collections.singletonMap("mail_id", "welcome"), cb));
        // Claiming the same mail a second time fails with SDK_INTERNAL_ERROR.
        expect(TKUserServiceCode.SDK_INTERNAL_ERROR, cb -> sdk.claimReward(new JSONObject(Collections.singletonMap("mail_id", "welcome")), cb));
    }
}
