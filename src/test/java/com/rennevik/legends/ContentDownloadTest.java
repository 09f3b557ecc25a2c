/*
 * Runs ContentDownloadManager and its DownloadService against a local HTTP server and the
 * simulated Android connectivity, then checks the files on disk and the results the engine gets.
 * Each test first reports a network through network(), then asks for a package of files built by
 * file(), each carrying the CRC32 of the content it should have. download() sends the request and
 * starts the service the way the OS would, by taking the next started service intent and running
 * its start command. Results come back from worker threads as "(file name, code, message)" and are
 * awaited and sorted. The server also counts fetches per path and can stream slowly, so that
 * interruption and reuse of files left on disk can be checked.
 */
package com.rennevik.legends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Parcel;

import com.rennevik.legends.ContentDownloadManager.FileInfo;
import com.rennevik.legends.ContentDownloadManager.PackageInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {
    /**
     * 150 KiB body served for every path except small.pak; filled from a fixed seed, so each run
     * serves the same bytes.
     */
    private final byte[] big = new byte[150 * 1024];
    /**
     * Request count per URL path; written from the server's threads, hence a concurrent map.
     */
    private final Map<String, Integer> fetches = new ConcurrentHashMap<>();
    /**
     * Released once the first chunk of slow.pak has been sent, so a test can act while that
     * download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private ContentDownloadManager downloads;
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(big);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetches.merge(path, 1, Integer::sum);
            byte[] body = path.equals("/small.pak") ? "small".getBytes() : big;
            // missing.pak still sends the big body but with status 404; slow.pak passes length 0,
            // which makes HttpServer send a chunked body of any length.
            exchange.sendResponseHeaders(path.equals("/missing.pak") ? 404 : 200, path.equals("/slow.pak") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For slow.pak, 500 chunks of 1 KiB with 20 ms pauses keep the transfer running
                // for about 10 s before the full body follows.
                for (int i = 0; path.equals("/slow.pak") && i < 500; i++) {
                    out.write(body, 0, 1024);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
                out.write(body);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // A new process: the engine's library is loaded and NetworkManager has no network yet.
        Class.forName(MainActivity.class.getName());
        // NetworkManager is a singleton kept in a static field; a fresh instance is set so no
        // network reported in an earlier test is still known.
        Field instance = NetworkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new NetworkManager());
        activity = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        downloads = ContentDownloadManager.getInstance();
        // The files directory reports 1 << 20 blocks in total, free and available, so it shows
        // free space for the downloads.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The OS reports a network with this transport. */
    private Network network(int id, int transport) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        // Calls onAvailable on every registered network callback, as the OS does when a network
        // comes up; the capabilities are set first so a callback that looks them up sees the
        // transport.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        return network;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private FileInfo file(String name, byte[] content) {
        FileInfo file = new FileInfo();
        file.sourceUrl = url(name);
        file.destPath = new File(activity.getFilesDir(), name).getPath();
        CRC32 crc = new CRC32();
        crc.update(content);
        // Lowercase hex without leading zeros, from the content the file should have, which need
        // not be what the server sends.
        file.crc32 = Long.toHexString(crc.getValue());
        return file;
    }

    /** Asks the manager to download a package. */
    private void send(String revision, FileInfo... files) {
        PackageInfo pack = new PackageInfo();
        pack.revision = revision;
        pack.files = files;
        downloads.download(new PackageInfo[] {pack});
    }

    /** Downloads a package, and runs the service that it starts as the OS would. */
    private ServiceController<DownloadService> download(String revision, FileInfo... files) {
        send(revision, files);
        // Start id 1; later start commands for the same service use 2 and 3.
        return Robolectric.buildService(DownloadService.class, startedService()).create().startCommand(0, 1);
    }

    /** The next started service's intent, parcelled on its way as the OS delivers it. */
    private static Intent startedService() {
        Parcel parcel = Parcel.obtain();
        // Round trip through a Parcel, so the service only sees what survives being marshalled, as
        // with a real delivery.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** Waits for the engine to get this many file results, and answers them in order. */
    private static List<String> results(int count) throws InterruptedException {
        // Files finish on their own threads in any order, so the results are sorted by name before
        // they are compared.
        return MainActivityTest.await("ContentDownloadManager.onFileDownloaded", count).stream().sorted().collect(Collectors.toList());
    }

    @Test
    public void packageIsFetchedCheckedAndMovedIntoPlace() throws Exception {
        network(1, NetworkCapabilities.TRANSPORT_WIFI);
        FileInfo bigFile = file("big.pak", big);
        FileInfo smallFile = file("small.pak", "small".getBytes());
        download("r1", bigFile, smallFile, file("a", big));

        // The third file "a" has the big body under another name; each file gets code 0 and an
        // empty message.
        assertEquals(List.of("(a, 0, )", "(big.pak, 0, )", "(small.pak, 0, )"), results(3));
        assertArrayEquals(big, Files.readAllBytes(new File(bigFile.destPath).toPath()));
        assertArrayEquals("small".getBytes(), Files.readAllBytes(new File(smallFile.destPath).toPath()));
        // Progress was reported as bytes arrived, not only at the end.
        assertFalse(MainActivityTest.calls("ContentDownloadManager.onBytesDownloaded").isEmpty());
    }

    @Test
    public void crcMismatchKeepsThePackageOutOfPlace() throws Exception {
        network(1, NetworkCapabilities.TRANSPORT_WIFI);
        FileInfo good = file("small.pak", "small".getBytes());
        FileInfo bad = file("big.pak", "other".getBytes());
        download("r2", good, bad);

        // The big file's CRC does not match its expected "other" content, so it gets code 3;
        // small.pak itself passed with 0.
        assertEquals(List.of("(big.pak, 3, )", "(small.pak, 0, )"), results(2));
        // Even the file that passed is not moved into place, because a file in its package failed.
        assertFalse(new File(good.destPath).exists());
        assertFalse(new File(bad.destPath).exists());
    }

    @Test
    public void failuresAreReportedWithTheirCause() throws Exception {
        download("r3", file("small.pak", "small".getBytes()));
        // With no network reported yet, the file fails at once with code 6.
        assertEquals(List.of("(small.pak, 6, Connection problem: Network is null)"), results(1));

        network(1, NetworkCapabilities.TRANSPORT_WIFI);
        download("r3", file("missing.pak", big));
        // Sorted results put missing.pak before the earlier small.pak; a 404 reply gives code 1
        // with the status in the message.
        assertEquals("(missing.pak, 1, Server responded with 404)", results(2).get(0));
    }

    @Test
    public void fileLeftByAnEarlierSessionIsFoundAndReused() throws Exception {
        network(1, NetworkCapabilities.TRANSPORT_WIFI);
        File left = new File(activity.getFilesDir(), "tmp/r4/big.pak");
        left.getParentFile().mkdirs();
        // A complete file under tmp/<revision>/<name> is what an earlier session leaves behind.
        Files.write(left.toPath(), big);

        ContentDownloadManager.ProgressMapIterator progress = downloads.getPreviousSessionProgress();
        assertTrue(progress.next());
        assertEquals(left.getPath(), progress.getKey());
        // Reported size is the file's full length, 150 × 1024 = 153600 bytes.
        assertEquals(big.length, progress.getValue());

        FileInfo bigFile = file("big.pak", big);
        download("r4", bigFile);
        assertEquals(List.of("(big.pak, 0, )"), results(1));
        // The server never saw a request for big.pak: the left file passed its CRC check and was
        // moved into place as it was.
        assertNull(fetches.get("/big.pak"));
        assertArrayEquals(big, Files.readAllBytes(new File(bigFile.destPath).toPath()));

        // Given the destination path, cancelByUrl deletes the file that was moved into place.
        downloads.cancelByUrl(bigFile.destPath);
        assertFalse(new File(bigFile.destPath).exists());
    }

    @Test
    public void resetDuringADownloadInterruptsItAndStopsTheService() throws Exception {
        network(1, NetworkCapabilities.TRANSPORT_WIFI);
        ServiceController<DownloadService> service = download("r5", file("slow.pak", big));
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // The reset starts the service again, and that intent is delivered as start id 2.
        downloads.resetDownloadingProgress();
        service.withIntent(startedService()).startCommand(0, 2);
        // A package that comes while the cancelled one still winds down is answered too.
        send("r6", file("small.pak", "small".getBytes()));
        service.withIntent(startedService()).startCommand(0, 3);

        // Both the running download and the one that came during the wind-down end with code 1 and
        // this message.
        assertEquals(List.of("(slow.pak, 1, Download is interrupted)", "(small.pak, 1, Download is interrupted)"), results(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The OS destroys the stopped service, and its threads end.
        service.destroy();
        // DownloadService keeps two loopers in these fields; each runs on its own thread, which
        // must end within 10 s of destroy.
        for (String name : new String[] {"mIntentLooper", "mCallbackLooper"}) {
            Field looper = DownloadService.class.getDeclaredField(name);
            looper.setAccessible(true);
            Thread thread = ((Looper) looper.get(service.get())).getThread();
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void networkTypeFollowsTheSystem() throws Exception {
        URL url = new URL(url("small.pak"));
        NetworkManager networks = NetworkManager.getInstance();
        Network cellular = network(1, NetworkCapabilities.TRANSPORT_CELLULAR);
        // A cellular network gives type 1.
        assertEquals(1, networks.getNetworkType());
        // Opening a connection over cellular fails with an IOException until cellular use is
        // allowed.
        assertThrows(java.io.IOException.class, () -> networks.openConnection(url));
        networks.setCellularUsagePermission(true);
        networks.openConnection(url);

        Network wifi = network(2, NetworkCapabilities.TRANSPORT_WIFI);
        // With wifi up as well, the type becomes 2.
        assertEquals(2, networks.getNetworkType());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        for (Network lost : new Network[] {wifi, cellular}) {
            // Capabilities are cleared before onLost, so a lookup made in the callback no longer
            // finds the lost network.
            shadowOf(connectivity).setNetworkCapabilities(lost, null);
            shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(lost));
        }
        // Each change reaches the engine once: cellular 1, wifi 2, back to 1 when wifi goes, 0
        // when nothing is left.
        assertEquals(List.of("(1)", "(2)", "(1)", "(0)"), MainActivityTest.calls("NetworkManager.onNetworkTypeChanged"));
    }
}
