/*
 * Runs the inbox checks against a local server that is started as a separate JVM process for each
 * test and stopped after it. The server's address is handed to the app through the "forma.inbox"
 * system property. A reader thread puts each later output line of the server on a queue, so a test
 * can tell whether a check reached the network. Notifications are read from the Robolectric
 * NotificationManager shadow and polled for, because the answer is handled off the test thread.
 */
package com.obrenex.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 21: the inbox, against the server's replacement in stubs/inbox on loopback. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private Process server;

    @Before
    public void startServer() throws Exception {
        // The data file holds two messages, with ids 1 and 2, and a latest version of 2.1.12,
        // which the tests compare with the version they store through setWidget.
        Path data = Files.createTempFile("inbox", ".json");
        Files.writeString(data, "{ok:true,msgs:[{id:1,title:'Hello',body:'First'},{id:2,title:'Tip',body:'Second'}],"
                + "latest:'2.1.12',msg:'',url:'http://127.0.0.1/'}");
        // Runs the server source with the running JVM's own launcher command, and merges stderr
        // into stdout so that all of its output arrives on one stream.
        server = new ProcessBuilder(ProcessHandle.current().info().command().get(),
                "stubs/inbox/InboxServer.java", "0", data.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The first output line must contain the address starting at "http"; if the process prints
        // nothing, first is null and setup fails with a NullPointerException.
        String first = out.readLine();
        System.setProperty("forma.inbox", first.substring(first.indexOf("http")));
        new Thread(() -> {
            // The IOException raised when destroy() closes the stream is dropped, which ends the
            // thread.
            try { for (String l; (l = out.readLine()) != null; ) requests.add(l); } catch (Exception ignored) {}
        }).start();
    }

    @After
    public void stopServer() {
        server.destroy();
        // Cleared so that a later test cannot reach the address of a server that has been stopped.
        System.clearProperty("forma.inbox");
    }

    private List<Notification> shown(int count) throws InterruptedException {
        // Waits up to 250 × 20 ms = 5 s for at least count notifications, then returns whatever is
        // there, so a shortfall shows up in the caller's size assertion.
        for (int i = 0; i < 250 && shadowOf(nm).getAllNotifications().size() < count; i++) Thread.sleep(20);
        return shadowOf(nm).getAllNotifications();
    }

    /** A check that reaches the server, then time for its answer to be handled. A check made while
     *  an earlier one is still in flight is skipped, so it is made again until one gets through. */
    private String checked(boolean force) throws InterruptedException {
        String request = null;
        // Up to 50 attempts of 200 ms each, about 10 s in all, before assertNotNull fails.
        for (int i = 0; request == null && i < 50; i++) {
            Inbox.check(app, force);
            request = requests.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        // The request line appears before the answer is processed, so the test waits for the
        // notifications to be posted.
        Thread.sleep(300);
        return request;
    }

    @Test
    public void messagesAndAnUpdateAreNotifiedOnceEach() throws Exception {
        new Web().call("setWidget", "{device:'dev-1',ver:'2.1.4'}");
        // The device id and version stored by setWidget are expected to be sent as the query
        // "device=dev-1&v=2.1.4".
        assertTrue(checked(true).contains("device=dev-1&v=2.1.4"));
        // Two messages plus one update notice, because 2.1.12 is newer than 2.1.4.
        assertEquals(3, shown(3).size());
        assertEquals("Hello", shadowOf(nm).getNotification(2001).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Forma 2.1.12 is available",
                shadowOf(nm).getNotification(3000).extras.getString(Notification.EXTRA_TITLE));
        // After the shown notifications are cancelled, a second forced check must post nothing,
        // which proves each item is notified only once.
        nm.cancelAll();
        checked(true);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void seenIdsAndAnUpToDateVersionAreNotNotified() throws Exception {
        Web web = new Web();
        // With the stored version already at 2.1.12 there is no update notice, and id 1 marked
        // seen leaves only message 2, shown under id 2002.
        web.call("setWidget", "{device:'dev-1',ver:'2.1.12'}");
        web.call("seenMsgs", "{ids:[1]}");
        checked(true);
        assertEquals(1, shown(1).size());
        assertEquals("Tip", shadowOf(nm).getNotification(2002).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void checksAreThrottledAndNeedADeviceId() throws Exception {
        // No device id is stored yet, so even a forced check is expected to send nothing within
        // 500 ms.
        Inbox.check(app, true);
        assertEquals(null, requests.poll(500, TimeUnit.MILLISECONDS));
        new Web().call("setWidget", "{device:'dev-1',ver:'2.1.4'}");
        checked(true);
        Inbox.check(app, false);
        assertEquals(null, requests.poll(500, TimeUnit.MILLISECONDS));
        // Moving the last check time 121 000 ms into the past is enough for an unforced check to
        // go through.
        Inbox.prefs(app).edit().putLong("at", System.currentTimeMillis() - 121_000).apply();
        checked(false);
    }

    @Test
    public void versionsCompareByNumber() {
        // Parts are compared as numbers: 12 > 4 here, although "12" sorts before "4" as text.
        assertTrue(Inbox.newer("2.1.12", "2.1.4"));
        assertFalse(Inbox.newer("2.1.4", "2.1.12"));
        // An extra zero part does not make a version newer.
        assertFalse(Inbox.newer("2.1", "2.1.0"));
        assertTrue(Inbox.newer("3", "2.9.9"));
    }
}
