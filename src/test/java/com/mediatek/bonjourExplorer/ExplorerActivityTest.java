/*
 * Tests the explorer activity under Robolectric against a JmDNS responder that advertises FTP
 * services on the WLAN0 address. One responder is created in advertise and shared by every test.
 * Tests start the app through launch or start, then poll with await. await advances the main
 * looper in two-second steps so the app's refreshes run. Results are read through rows, which
 * renders each adapter row, and through logged, which scans the app's log tag.
 */
package com.mediatek.bonjourExplorer;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The app on the stand-in Wi-Fi (stubs/bin/java), with FTP devices advertised there by JmDNS. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerActivityTest {
    static final String WLAN0 = "192.168.49.1";
    static final String FTP = "_ftp._tcp.local.";
    /**
     * Static so the responder outlives each test instance; it is never closed here, so alpha and
     * beta stay advertised for the whole class.
     */
    static JmDNS devices;

    @BeforeClass
    public static void advertise() throws Exception {
        // Binding to WLAN0 puts the advertisements on the same address that the bind-to log checks
        // expect the app to use.
        devices = JmDNS.create(InetAddress.getByName(WLAN0), "ftp-devices");
        devices.registerService(ServiceInfo.create(FTP, "alpha", 21, "alpha share"));
        devices.registerService(ServiceInfo.create(FTP, "beta", 21, "beta share"));
    }

    /** Starts the app as its host does: from the manifest's launcher entry. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The main class comes from the launch intent, so the test follows whichever activity the
        // manifest marks as launcher; if there is no launcher entry, launch is null and the next
        // line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume, so the controller returned holds a resumed
        // activity.
        return Robolectric.buildActivity(main, launch).setup();
    }

    static explorerActivity start() throws Exception {
        // Throws ClassCastException if the launcher activity is not explorerActivity.
        return (explorerActivity) launch().get();
    }

    /** The rows as the list shows them: first line, then second line. */
    static List<String> rows(explorerActivity app) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = app.getListAdapter();
        // The null check yields an empty list before the app sets an adapter, so await keeps
        // polling instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row view is requested with a null convertView; a row lacking text1 or text2
            // would throw NullPointerException below.
            View row = adapter.getView(i, null, app.getListView());
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /** Lets the app's 2-second refreshes run until the condition holds. */
    static void await(Supplier<Boolean> condition) throws Exception {
        // At most 20 rounds, each sleeping half a real second so JmDNS threads can deliver events,
        // then advancing the clock two seconds: about 10 real and 40 simulated seconds before the
        // final assert fails.
        for (int i = 0; i < 20 && !condition.get(); i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertTrue(condition.get());
    }

    /** Whether one line of the app's log starts with the text and names the address. */
    static boolean logged(String text, String address) {
        // The text must be a prefix, so "bind to " does not match a line that starts "init, bind
        // to ".
        return ShadowLog.getLogsForTag("BonjourExplorer").stream()
                .anyMatch(l -> l.msg.startsWith(text) && l.msg.contains(address));
    }

    @Test
    public void startListsEachAdvertisedServiceByNameAndType() throws Exception {
        explorerActivity app = start();
        await(() -> rows(app).contains("alpha " + FTP) && rows(app).contains("beta " + FTP));
        rows(app).forEach(System.out::println);
        assertTrue(logged("bind to ", WLAN0));
    }

    @Test
    public void refreshStopsWhilePausedAndRestartsOnResume() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        explorerActivity app = (explorerActivity) controller.pause().get();
        ListAdapter shown = app.getListAdapter();
        // Ten simulated seconds span five two-second refreshes; had any run while paused, the
        // adapter reference would change and assertSame would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(shown, app.getListAdapter());
        controller.resume();
        // idle runs only tasks already due, so the adapter change checked next comes from
        // resuming, not from a later timed refresh.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shown, app.getListAdapter());
    }

    @Test
    public void destroyClosesTheAppsJmdns() throws Exception {
        // Threads alive before launch are excluded, so only new threads whose name contains
        // "Android Phone" count as the app's.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Supplier<List<Thread>> jmdnsThreads = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().contains("Android Phone")).collect(toList());
        ActivityController<? extends Activity> controller = launch();
        await(() -> !jmdnsThreads.get().isEmpty());
        // Full teardown in lifecycle order; await then requires those threads to have ended.
        controller.pause().stop().destroy();
        await(() -> jmdnsThreads.get().isEmpty());
    }

    @Test
    public void resolvedServiceIsLoggedWithServerAndPort() throws Exception {
        start();
        // The server is the responder's host name plus ".local.", and 21 is the port every service
        // was registered with.
        await(() -> logged("info.getServer() ", "ftp-devices.local.") && logged("info.getPort() ", "21"));
    }

    @Test
    public void unregisteredServiceLeavesTheList() throws Exception {
        explorerActivity app = start();
        // Registered on the shared responder and unregistered before the test ends, so other tests
        // never see gamma.
        ServiceInfo gamma = ServiceInfo.create(FTP, "gamma", 21, "");
        devices.registerService(gamma);
        await(() -> rows(app).contains("gamma " + FTP));
        devices.unregisterService(gamma);
        await(() -> !rows(app).contains("gamma " + FTP));
        // Removing one service must leave the others listed.
        assertTrue(rows(app).contains("beta " + FTP));
    }

    @Test
    public void tapOpensTheFileSharingClientOnTheServiceAddress() throws Exception {
        explorerActivity app = start();
        await(() -> rows(app).contains("alpha " + FTP));
        int position = rows(app).indexOf("alpha " + FTP);
        // No row view is passed; position also serves as the id argument.
        app.getListView().performItemClick(null, position, position);
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals("com.mediatek.FileSharingClient.FileSharingClientActivity",
                started.intent.getComponent().getClassName());
        // The address extra must be WLAN0, the host the services are registered on.
        assertEquals(WLAN0, started.intent.getStringExtra("ftp_address"));
        assertEquals(2211, started.intent.getIntExtra("ftp_port", 0));
        assertEquals("UTF-8", started.intent.getStringExtra("ftp_encoding"));
    }

    @Test
    public void initForWifiBindsToTheConnectionInfoAddress() throws Exception {
        explorerActivity app = start();
        // Gives WifiManager a connection whose address is WLAN0 before initForWifi is called
        // directly.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(WLAN0));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.initForWifi();
        // The "init, bind to " prefix tells this line apart from the "bind to " line written at
        // start.
        assertTrue(logged("init, bind to ", WLAN0));
        await(() -> rows(app).contains("alpha " + FTP) && rows(app).contains("beta " + FTP));
    }

    @Test
    public void displayToastShowsTheText() throws Exception {
        // ShadowToast records the latest toast, so no looper idling is needed before reading it.
        start().displayToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
