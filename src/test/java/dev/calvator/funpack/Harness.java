package dev.calvator.funpack;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.SPlayer;
import standin.StandInServer;

/** Starts the stand-in server with FunPack loaded from the built classes, as the server loads a jar. */
abstract class Harness {

    @TempDir
    Path dir;
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir.toFile());
        configure(new File(dir.toFile(), "plugins/FunPack"));
        server.load(new File("target/classes"));
        server.enablePlugins();
    }

    /** Runs before enable: a test may write files into the plugin's data folder here. */
    void configure(File dataFolder) throws Exception {}

    @AfterEach
    void stop() {
        server.stop();
    }

    SPlayer join(String name, boolean op) {
        return Host.join(name, op);
    }

    /** What the player is shown by a command typed now. */
    List<String> run(SPlayer p, String command) {
        p.takeShown();
        Host.command(p, command);
        return p.takeShown();
    }

    static String text(List<String> lines) {
        return String.join("\n", lines);
    }
}
