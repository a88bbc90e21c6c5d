package com.valtarel.desktop;

import com.flash.download.engine.DownloadEngine;
import com.sun.net.httpserver.HttpServer;
import com.valtarel.desktop.manager.BoxStoreManager;
import com.valtarel.desktop.manager.DownloadService;
import com.valtarel.desktop.model.DownloadConfig;
import com.valtarel.desktop.model.DownloadModel;

import java.awt.SystemTray;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * What the tests share in one JVM: the JavaFX toolkit, a system tray, a fresh store, the download
 * folder, an HTTP server on 127.0.0.1 (Range, throttled "slow" files, recorded headers), the main
 * window with its rows, and on demand a local BitTorrent tracker with a seeding peer.
 */
public final class TestEnv {

    public static final File RUN = new File("").getAbsoluteFile();
    public static final File DOWNLOADS = new File(RUN, "downloads");
    /** Written before a stored task that start resumes. */
    public static final String RESUME_NAME = "slow-resume.bin";

    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** Each request: its path, then its headers. */
    public static final List<Map<String, List<String>>> REQUESTS = new CopyOnWriteArrayList<>();
    public static volatile int slowBytesPerSecond = 400_000;

    private static int httpPort;
    public static Stage mainWindow;
    private static int trackerPort;
    private static DownloadService service;
    private static final List<Process> processes = new ArrayList<>();
    /** A folder name longer than the 50 characters that a row shows. */
    public static final String PACK = "pack_of_three_files_in_a_folder_whose_name_is_too_long_for_a_row";
    public static File packTorrent;
    public static File duoTorrent;
    public static File seedDir;

    private TestEnv() {
    }

    public static synchronized DownloadService service() throws Exception {
        if (service != null) {
            return service;
        }
        CompletableFuture<Void> started = new CompletableFuture<>();
        Platform.startup(() -> started.complete(null));
        started.get();
        Platform.setImplicitExit(false);
        // A system tray on the test display, for the main window's tray icon.
        processes.add(run("trayer"));
        if (!await(20, SystemTray::isSupported)) {
            throw new IllegalStateException("no system tray: trayer.log");
        }
        delete(new File(RUN, "objectbox-notes-db"));
        delete(DOWNLOADS);
        DOWNLOADS.mkdirs();
        trackerPort = freePort();
        Files.writeString(new File(RUN, "aria2.conf").toPath(),
                "bt-tracker=http://127.0.0.1:" + trackerPort + "/announce\nenable-dht=false\nbt-enable-lpd=false\n");
        startHttp();

        DownloadConfig config = new DownloadConfig();
        config.savePath = DOWNLOADS.getAbsolutePath();
        BoxStoreManager.getBoxStore().boxFor(DownloadConfig.class).put(config);
        // A task that was downloading when the program last ended, with its partial file.
        byte[] data = file(RESUME_NAME, 1_000_000);
        Files.write(new File(DOWNLOADS, RESUME_NAME).toPath(), java.util.Arrays.copyOf(data, 300_000));
        DownloadModel model = new DownloadModel();
        model.setUrl(url(RESUME_NAME));
        model.setFname(RESUME_NAME);
        model.setSavePath(new File(DOWNLOADS, RESUME_NAME).getPath());
        model.setStatus(DownloadModel.STATUS_DOWNLOADING);
        BoxStoreManager.getBoxStore().boxFor(DownloadModel.class).put(model);

        service = DownloadService.getInstance();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroy)));
        startMainWindow();
        return service;
    }

    /**
     * The main window as Main starts it, after the announcement stand-in is up on port 80 of
     * 127.0.0.1, where the test hosts file points site.example.
     */
    private static void startMainWindow() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        File server = new File(RUN.getParentFile(), "stubs/announce/AnnounceServer.java");
        processes.add(new ProcessBuilder(java, server.getPath(), "80", "今日公告").inheritIO().start());
        await(30, () -> {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        mainWindow = fx(() -> {
            Stage stage = new Stage();
            new Main().start(stage);
            return stage;
        });
    }

    /** On the JavaFX thread: the cell of the list that shows the model with this url, or null. */
    @SuppressWarnings("unchecked")
    public static ListViewCell cell(Node list, String url) {
        ListView<DownloadModel> view = (ListView<DownloadModel>) list;
        for (int i = 0; i < view.getItems().size(); i++) {
            if (url.equals(view.getItems().get(i).getUrl())) {
                view.scrollTo(i);
            }
        }
        view.layout();
        for (Node node : view.lookupAll(".list-cell")) {
            ListViewCell cell = (ListViewCell) node;
            if (cell.getItem() != null && url.equals(cell.getItem().getUrl()) && cell.getGraphic() != null) {
                return cell;
            }
        }
        return null;
    }

    /**
     * The row of the list that shows the model with this url, as its cell shows it: name, status
     * and download info; null when no row shows it.
     */
    public static String[] row(Node list, String url) {
        try {
            return fx(() -> {
                ListViewCell cell = cell(list, url);
                if (cell == null) {
                    return null;
                }
                String[] text = new String[3];
                String[] ids = {"#labelName", "#labelStatus", "#labelDownInfo"};
                for (int i = 0; i < ids.length; i++) {
                    text[i] = ((Label) cell.getGraphic().lookup(ids[i])).getText();
                }
                return text;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The main window's row of the task. */
    public static String[] row(String url) {
        return row(mainWindow.getScene().lookup("#listView"), url);
    }

    /** Whether the main window's row of the task shows this status. */
    public static boolean shows(String url, String status) {
        String[] row = row(url);
        return row != null && status.equals(row[1]);
    }

    /** On the JavaFX thread: a click of that mouse button on the node. */
    public static void click(Node node, MouseButton button) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, 1, false, false, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null));
    }

    /** Selects the main window's rows of these tasks and clicks the button. */
    @SuppressWarnings("unchecked")
    public static void click(String button, String... urls) throws Exception {
        fx(() -> {
            ListView<DownloadModel> view = (ListView<DownloadModel>) mainWindow.getScene().lookup("#listView");
            view.getSelectionModel().clearSelection();
            for (DownloadModel item : view.getItems()) {
                if (List.of(urls).contains(item.getUrl())) {
                    view.getSelectionModel().select(item);
                }
            }
            ((Button) mainWindow.getScene().lookup(button)).fire();
            return null;
        });
    }

    /** Random content served under /name. */
    public static byte[] file(String name, int size) {
        return FILES.computeIfAbsent(name, n -> {
            byte[] data = new byte[size];
            new Random(n.hashCode()).nextBytes(data);
            return data;
        });
    }

    public static String url(String name) {
        return "http://127.0.0.1:" + httpPort + "/" + name;
    }

    private static void startHttp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Map<String, List<String>> request = new java.util.HashMap<>(exchange.getRequestHeaders());
            request.put("path", List.of(name));
            REQUESTS.add(request);
            byte[] data = FILES.get(name);
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(range != null ? 206 : 200, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                int chunk = 16_384;
                for (int i = from; i < data.length; i += chunk) {
                    out.write(data, i, Math.min(chunk, data.length - i));
                    out.flush();
                    if (name.startsWith("slow")) {
                        Thread.sleep(1000L * chunk / slowBytesPerSecond);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        httpPort = server.getAddress().getPort();
    }

    /**
     * Two torrents, "pack" (a.mp4, b.mp3, c.txt) and "duo" (x.bin, y.bin), announced to a local
     * tracker that a seeding peer (aria2c) has joined, upload-limited so a download takes seconds.
     */
    public static synchronized void startBitTorrent() throws Exception {
        if (packTorrent != null) {
            return;
        }
        seedDir = new File(RUN, "seed");
        delete(seedDir);
        String announce = "http://127.0.0.1:" + trackerPort + "/announce";
        packTorrent = torrent(PACK, new String[]{"a.mp4", "b.mp3", "c.txt"}, new int[]{6_000_000, 2_000_000, 10}, announce);
        duoTorrent = torrent("duo", new String[]{"x.bin", "y.bin"}, new int[]{400_000, 400_000}, announce);
        File whitelist = new File(seedDir, "whitelist");
        Files.writeString(whitelist.toPath(), hash(packTorrent).toLowerCase() + "\n" + hash(duoTorrent).toLowerCase() + "\n");
        processes.add(run("opentracker", "-i", "127.0.0.1", "-p", "" + trackerPort, "-P", "" + trackerPort,
                "-w", whitelist.getPath()));
        processes.add(run("aria2c", "-V", "--seed-ratio=0.0", "--dir=" + seedDir, "--enable-dht=false",
                "--bt-enable-lpd=false", "--listen-port=" + freePort(), "--max-upload-limit=500K",
                packTorrent.getPath(), duoTorrent.getPath()));
        for (File torrent : new File[]{packTorrent, duoTorrent}) {
            if (!await(60, () -> scrape(torrent).contains("8:completei1e"))) {
                throw new IllegalStateException("the seeder did not announce " + torrent + ": opentracker.log, aria2c.log");
            }
        }
    }

    /** The tracker's scrape answer for the torrent, "" while the tracker does not answer. */
    private static String scrape(File torrent) {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + trackerPort + "/scrape?info_hash="
                + hash(torrent).replaceAll("(..)", "%$1")).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    private static File torrent(String name, String[] files, int[] sizes, String announce) throws Exception {
        File folder = new File(seedDir, name);
        folder.mkdirs();
        Random random = new Random(name.hashCode());
        for (int i = 0; i < files.length; i++) {
            byte[] data = new byte[sizes[i]];
            random.nextBytes(data);
            Files.write(new File(folder, files[i]).toPath(), data);
        }
        File torrent = new File(seedDir, name + ".torrent");
        if (run("mktorrent", "-a", announce, "-l", "16", "-o", torrent.getPath(), folder.getPath()).waitFor() != 0) {
            throw new IllegalStateException("mktorrent failed: mktorrent.log");
        }
        return torrent;
    }

    public static String hash(File torrent) {
        return DownloadEngine.getEngine().getInfoFromTorrentFile(torrent.getPath()).mInfoHash;
    }

    public static void delete(File file) throws Exception {
        if (file.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    private static Process run(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(RUN, command[0] + ".log")).start();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static DownloadModel model(String url) {
        return service.getDownloadModelByUrl(url);
    }

    /** Waits up to the given seconds for the condition. */
    public static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(200);
        }
        return condition.getAsBoolean();
    }

    /** Runs the call on the JavaFX thread and returns its result. */
    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get();
    }
}
