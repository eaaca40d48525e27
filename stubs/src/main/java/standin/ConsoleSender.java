// The stand-in server's console (not Paper): has every permission and prints what it is sent.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public final class ConsoleSender implements CommandSender {

    private final StandInServer server;

    ConsoleSender(StandInServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(@NotNull Component message) {
        server.show("Console", "", PlainTextComponentSerializer.plainText().serialize(message));
    }
}
