/*
 * Runs one Robolectric test that drives the user SDK and then the logger SDK against an in-process
 * StubServer, and prints each call's answer and what the server ends up holding. Each user SDK
 * call goes through step, which blocks until that call's callback fires, so the calls run strictly
 * in order. The logger's uploads are asynchronous, so the test polls the server's received lists
 * instead. Both SDKs get the server's port before any call, and the server is stopped at the end.
 */
package example;

import android.app.Application;

import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.external.TKUserServiceSDK;
import com.vellatia.sdk.tk_logger_sdk.external.TKLoggerSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/** What an app does with both SDKs, against the stand-in server; Robolectric stands in for the device. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Gives the call a callback that prints the step's code and message and releases the latch,
     * then waits on that latch, so a later step such as fetchArchive starts only after the earlier
     * one has answered.
     */
    static void step(String name, Consumer<Callback> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        call.accept((code, msg) -> {
            System.out.println(name + ": " + code + " " + msg);
            done.countDown();
        });
        // After 20 seconds await returns false, which is not checked, so a step whose callback
        // never comes still lets the next step run.
        done.await(20, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        Application app = RuntimeEnvironment.getApplication();
        // what an installed app has and Robolectric leaves unset
        app.getApplicationInfo().sourceDir = new File(app.getFilesDir(), "base.apk").getPath();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.3.1";

        TKUserServiceSDK users = TKUserServiceSDK.getInstance(app);
        // The stub server tells its user and logger services apart by the first label of the Host
        // header, so one port serves both SDKs.
        users.setBaseUrlString("localhost:" + server.port);
        step("login", users::login);
        step("updateUserInfo", cb -> users.updateUserInfo("{\"nickname\": \"Ann\", \"level\": 4}", cb));
        step("saveArchive", cb -> users.saveArchive("{\"gold\": 120}", "level 4", cb));
        step("fetchArchive", users::fetchArchive);
        step("fetchMails", cb -> users.fetchMails(0, cb));
        // Reads the server's maps directly; get gives null when the server holds no user under
        // this id.
        System.out.println("user server holds user " + server.users.get(users.getUserId()));
        System.out.println("user server holds archive " + server.archiveOf(users.getUserId()));

        TKLoggerSDK logger = TKLoggerSDK.getInstance(app);
        logger.setBaseUrlString("localhost:" + server.port);
        logger.initializeSDK();
        logger.logEvent("level_start", "{\"level\": 4}");
        logger.logAdImpression("admob", "ca-unit-1", "banner", "home", 0.002);
        // behaviors go out once the remote settings have arrived
        for (int i = 0; i < 100 && server.received("etl/v7/event").isEmpty(); i++) {
            logger.flush();
            Thread.sleep(100);
        }
        System.out.println("logger settings fetched: " + server.received("mone/v8/get_config").size());
        // Keys are the host label plus the request path, as the server files them; a path with no
        // uploads gives an empty list.
        for (String path : new String[] {"etl/v7/user", "etl/v7/event", "etl/v7/mone"}) {
            for (JSONObject upload : server.received(path)) {
                System.out.println("logger server received at " + path + ": " + upload.get("events"));
            }
        }
        server.stop();
    }
}
