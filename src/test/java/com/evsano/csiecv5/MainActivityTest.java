/*
 * Runs Robolectric tests of MainActivity's login and chat screens against a small HTTP robot
 * server, which is started once per class as a separate Java process with a single account. Before
 * each test the "server" entry in shared preferences is pointed at that server's port. The helpers
 * build the activity, fill in the login form, tap a button and then pump the main looper until the
 * progress dialog closes. Assertions then read what text-to-speech last spoke, the toasts, the
 * history list and the saved preferences.
 */
package com.evsano.csiecv5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.view.SubMenu;
import android.widget.*;
import java.io.*;
import java.net.ServerSocket;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static Process robot;
    static int port;

    @BeforeClass
    public static void startRobot() throws IOException {
        port = freePort();
        // Runs the server in Java source-file mode with the port and one account. The server
        // splits the raw query on "&", so the "&" in the password lets the login pass only if the
        // app percent-encodes it.
        robot = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RobotServer.java", "" + port, "ann:s&cret").start();
        // Blocks until the server prints its listening line, so no test connects before the socket
        // is bound.
        new BufferedReader(new InputStreamReader(robot.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopRobot() {
        robot.destroy();
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS pick an unused port, and the socket closes on return so that port is
        // left unbound.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void pointAtRobot() {
        pointAt(port);
    }

    static void pointAt(int serverPort) {
        // commit() writes synchronously, so the next activity built already reads the new URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("server", "http://127.0.0.1:" + serverPort + "/?").commit();
    }

    static MainActivity start() {
        // setup() drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void tap(MainActivity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        // The request finishes off the main thread. The loop sleeps 20 ms and then runs the queued
        // main-looper tasks, so the dialog can be dismissed. It gives up after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; activity.mDialog.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the dialog was still open when the 30 seconds ran out.
        assertFalse(activity.mDialog.isShowing());
    }

    static MainActivity login(String name, String password, boolean remember) throws InterruptedException {
        MainActivity activity = start();
        activity.userName.setText(name);
        activity.pwd.setText(password);
        ((CheckBox) activity.findViewById(R.id.remember)).setChecked(remember);
        tap(activity, R.id.main_button);
        return activity;
    }

    static String spoken(MainActivity activity) {
        return shadowOf(activity.mTextToSpeech).getLastSpokenText();
    }

    @Test
    public void startsOnTheLoginScreenUnderAnActionBar() {
        MainActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.remember));
    }

    @Test
    public void rightLoginOpensTheChatWithTheGreeting() throws Exception {
        MainActivity activity = login("ann", "s&cret", false);
        assertEquals("Hello ann!", spoken(activity));
        // The history holds each line with a speaker prefix, starting with the greeting.
        assertEquals("[Robot said: Hello ann!]", activity.mNameList.toString());
    }

    @Test
    public void wrongPasswordOrEmptyNameStaysOnTheLoginScreen() throws Exception {
        for (String name : new String[] {"ann", ""}) {
            MainActivity activity = login(name, name.isEmpty() ? "s&cret" : "wrong", true);
            assertTrue(spoken(activity).startsWith("The username and/or password do not match"));
            assertEquals(spoken(activity), ShadowToast.getTextOfLatestToast());
            assertNotNull(activity.findViewById(R.id.main_button));
            assertFalse(activity.mSharedPreferences.contains("name"));
        }
    }

    @Test
    public void rememberMeSavesTheLoginForTheNextStart() throws Exception {
        login("ann", "s&cret", false);
        assertFalse(start().mSharedPreferences.contains("name"));
        login("ann", "s&cret", true);
        MainActivity next = start();
        // The remembered name is greeted by a toast on the next start, and both fields are
        // prefilled.
        assertEquals("Welcome back, ann!", ShadowToast.getTextOfLatestToast());
        assertEquals("ann", next.userName.getText().toString());
        assertEquals("s&cret", next.pwd.getText().toString());
    }

    @Test
    public void eachChatMessageGetsItsOwnSpokenReply() throws Exception {
        MainActivity activity = login("ann", "s&cret", false);
        EditText input = activity.findViewById(R.id.input);
        // The second message carries "&", a comma and a non-ASCII letter, so it must survive
        // encoding and the server's UTF-8 decoding unchanged.
        for (String text : new String[] {"hi", "bye & ciao, adiós"}) {
            input.setText(text);
            tap(activity, R.id.enter_button);
            assertEquals("", input.getText().toString());
            assertEquals("ann, you told me: " + text, spoken(activity));
        }
        assertEquals("[Robot said: Hello ann!, You said: hi, Robot said: ann, you told me: hi, You said: bye & ciao, adiós, Robot said: ann, you told me: bye & ciao, adiós]",
                activity.mNameList.toString());
    }

    @Test
    public void tappingAHistoryRowSpeaksIt() throws Exception {
        MainActivity activity = login("ann", "s&cret", false);
        // Row 0 is the greeting added at login.
        activity.mainListView.performItemClick(null, 0, 0);
        assertEquals("Robot said: Hello ann!", spoken(activity));
    }

    @Test
    public void serverDownShowsTheError() throws Exception {
        // Nothing listens on a newly freed port, so the request fails to connect.
        pointAt(freePort());
        login("ann", "s&cret", false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }

    @Test
    public void shareActionSendsItsIntentToAnAppThatTakesText() throws Exception {
        ComponentName notes = new ComponentName("org.notes", "org.notes.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers an app with an ACTION_SEND text/plain filter, so that the share provider lists
        // it.
        packages.addActivityIfNotPresent(notes);
        packages.addIntentFilterForActivity(notes, filter);
        MainActivity activity = start();
        // The PopupMenu serves only to supply a SubMenu for the provider to fill.
        SubMenu apps = new PopupMenu(activity, null).getMenu().addSubMenu("Share");
        activity.mShareActionProvider.onPrepareSubMenu(apps);
        // Selects item id 0, the first app the provider added.
        apps.performIdentifierAction(0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(notes, sent.getComponent());
        assertEquals("Android Development", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
