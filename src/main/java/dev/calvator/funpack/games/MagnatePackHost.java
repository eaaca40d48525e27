/*
 * Serves the resource-pack zips bundled in the plugin jar from a built-in JDK HTTP server, and
 * publishes each pack's URL and SHA-1 through the package-level getters. start reads the config,
 * keeps any owner-set URL and hash as they are, and loads and hashes only the bundled zips that
 * still need hosting. It then binds the port and builds download URLs from the address, the port
 * and a hash prefix. All state is static and shared; start and stop are synchronized on the class,
 * and start does nothing while a server is running.
 */
package dev.calvator.funpack.games;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.calvator.funpack.L;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Serves the bundled Magnate and UI resource packs over plain HTTP.
 * Owner-set URLs in the config are used as they are instead.
 */
public final class MagnatePackHost {
    private MagnatePackHost() {}

    /**
     * Non-null only while a server is bound; start returns early while it is set, and stop clears
     * it.
     */
    private static HttpServer server;
    /**
     * Bundled zip bytes read by the request handler on the pool threads; a null one is answered
     * with 404.
     */
    private static byte[] pack, uiPack;
    private static String sha1 = "", uiSha1 = "";
    private static String url = "", uiUrl = "";

    /**
     * An empty string means the pack is not offered; otherwise it is an owner-set URL or the
     * hosted URL built in start.
     */
    static String url() { return url; }
    static String sha1() { return sha1; }
    static String uiUrl() { return uiUrl; }
    static String uiSha1() { return uiSha1; }

    private static byte[] read(Plugin plugin, String res) {
        try (InputStream in = plugin.getResource(res)) {
            // null = not bundled: the pack simply isn't offered
            return in == null ? null : in.readAllBytes();
        } catch (Exception ex) {
            plugin.getLogger().warning("FunPack pack " + res + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * HexFormat gives 40 lowercase hex characters, so the first 8 become the file-name prefix; the
     * result is "" if the digest cannot be made.
     */
    private static String sha(byte[] b) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-1").digest(b));
        } catch (Exception ex) {
            return "";
        }
    }

    static synchronized void start(Plugin plugin) {
        if (server != null) return;
        ConfigurationSection c = plugin.getConfig().getConfigurationSection("magnate.resource-pack");
        String own = c == null ? "" : c.getString("url", "");
        // A missing section counts as hosting switched on.
        boolean host = c == null || c.getBoolean("host", true);
        boolean ownGame = own != null && !own.isBlank();
        if (ownGame) {
            url = own.trim();
            // This is reached only with a non-null section, because own is blank when c is null;
            // the hash is lowercased to match what sha produces.
            sha1 = c.getString("sha1", "").trim().toLowerCase();
        }
        // an owner-set UI pack URL replaces the bundled UI pack
        String ownUi = plugin.getConfig().getString("ui-pack.url", "");
        boolean uiOn = plugin.getConfig().getBoolean("ui-pack.enabled", true);
        if (ownUi != null && !ownUi.isBlank()) {
            uiUrl = ownUi.trim();
            uiSha1 = plugin.getConfig().getString("ui-pack.sha1", "").trim().toLowerCase();
            uiOn = false; // their file IS the UI layer
        }
        // The game pack is hosted only when hosting is on and no owner URL replaces it; for
        // example, host true with a url set hosts only the UI pack.
        boolean hostGame = host && !ownGame;
        if (!hostGame && !uiOn) return;
        if (!host) {
            if (!ownGame) url = "";
            // hosting is off: go on only when a UI pack URL is already set
            if (uiUrl.isEmpty()) return;
        }
        if (hostGame) {
            pack = read(plugin, "magnate/pack.zip");
            if (pack != null) sha1 = sha(pack);
        }
        if (uiOn) {
            uiPack = read(plugin, "ui/pack.zip");
            if (uiPack != null) uiSha1 = sha(uiPack);
        }
        // Neither zip is bundled, so no port is opened and the URLs stay as set above.
        if (pack == null && uiPack == null) return;

        // Port and address come from the game pack's section even when only the UI pack is served.
        int port = c == null ? 8765 : c.getInt("port", 8765);
        String address = c == null ? "" : c.getString("address", "");
        if (address == null || address.isBlank()) {
            String ip = Bukkit.getIp();
            address = (ip == null || ip.isBlank() || ip.equals("0.0.0.0")) ? "localhost" : ip;
            // without a server ip the pack is only reachable locally
            if (address.equals("localhost")) {
                plugin.getLogger().info(L.t("Magnate pack: раздаю на http://localhost:") + port
                        + L.t(" — для игроков с других компьютеров укажи magnate.resource-pack.address (внешний IP или домен) и открой порт ")
                        + port);
            }
        }
        try {
            // Binds all local interfaces on the port; the address is used only in the published
            // URLs. A backlog of 0 leaves the system default.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", ex -> {
                // Closing the exchange through try-with-resources ends each request, also after a
                // 404 or a failed write.
                try (ex) {
                    // one server fronts both packs; the URL path says which
                    byte[] body = ex.getRequestURI().getPath().contains("funpack-ui-")
                            ? uiPack : pack;
                    // Any path without the UI marker gets the game pack; the hash in the name is
                    // never checked. A length of -1 sends headers with no body.
                    if (body == null) { ex.sendResponseHeaders(404, -1); return; }
                    ex.getResponseHeaders().add("Content-Type", "application/zip");
                    ex.sendResponseHeaders(200, body.length);
                    try (OutputStream os = ex.getResponseBody()) { os.write(body); }
                }
            });
            // Two daemon threads serve downloads, so they never keep the JVM alive.
            server.setExecutor(Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "FunPack-pack-host");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            // the sha prefix in the file name gives every pack version its own URL
            String base = "http://" + address + ":" + port + "/";
            if (pack != null) {
                // For example, a hash starting 3f9a0c1d yields base +
                // funpack-magnate-3f9a0c1d.zip, published only after the server has started.
                url = base + "funpack-magnate-" + sha1.substring(0, 8) + ".zip";
                plugin.getLogger().info("Magnate pack (by Acme Studio): " + url);
            }
            if (uiPack != null) {
                uiUrl = base + "funpack-ui-" + uiSha1.substring(0, 8) + ".zip";
                plugin.getLogger().info("FunPack UI pack (by Acme Studio): " + uiUrl);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning(L.t("Magnate pack: не удалось открыть порт ") + port
                    + " (" + ex.getMessage() + L.t("). Поменяй magnate.resource-pack.port или укажи свою ссылку в url."));
            // Binding or starting failed: owner-set URLs are kept, and hosted ones are cleared so
            // no unreachable link is offered.
            server = null;
            if (!ownGame) url = "";
            if (ownUi == null || ownUi.isBlank()) uiUrl = "";
        }
    }

    /**
     * A delay of 0 stops the server at once without waiting for downloads in progress.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            // The pool set in start is not shut down by stop, so its threads are released here.
            if (server.getExecutor() instanceof ExecutorService pool) pool.shutdown();
            server = null;
        }
    }
}
