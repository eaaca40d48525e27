// The stand-in server's console program (not Paper): loads the FunPack jar as a server loads a
// plugin, enables it, then reads one host action per line from standard input and prints what
// every player and the console are shown. `help` lists the verbs.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;


public final class Console {

    private static final List<String> HELP = List.of(
            "join NAME [op] [LOCALE]   a player joins (LOCALE like ru_RU)",
            "quit NAME                 a player leaves",
            "NAME: /command            a player runs a command",
            "NAME: text                a player chats",
            "/command                  the console runs a command",
            "tick [N]                  N server ticks pass (20 = one second)",
            "stop                      disable the plugins and exit");

    private Console() {}

    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "plugin/target/FunPack.jar");
        File dir = new File(args.length > 1 ? args[1] : "run");
        StandInServer server = new StandInServer(dir);
        server.setOut(System.out);
        server.load(jar);
        server.enablePlugins();
        System.out.println("Stand-in server ready (" + dir + "). Type help for the verbs.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            try {
                run(server, line);
            } catch (RuntimeException ex) {
                System.out.println("! " + ex.getMessage());
            }
        }
        server.stop();
        System.out.println("Stopped.");
    }

    static void run(StandInServer s, String line) {
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            SPlayer p = player(s, line.substring(0, colon));
            String text = line.substring(colon + 2);
            if (text.startsWith("/")) Host.command(p, text); else Host.chat(p, text);
            return;
        }
        if (line.startsWith("/")) { s.dispatch(s.console(), line); return; }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "help" -> HELP.forEach(System.out::println);
            case "join" -> Host.join(a[1], a.length > 2 && a[2].equals("op"),
                    a.length > 2 && a[a.length - 1].contains("_") ? Locale.forLanguageTag(a[a.length - 1].replace('_', '-')) : Locale.US);
            case "quit" -> Host.quit(player(s, a[1]));
            case "tick" -> s.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            default -> System.out.println("! unknown verb: " + a[0] + " (help lists them)");
        }
    }

    static SPlayer player(StandInServer s, String name) {
        SPlayer p = s.playerExact(name);
        if (p == null) throw new IllegalArgumentException("no player online named " + name);
        return p;
    }

}
