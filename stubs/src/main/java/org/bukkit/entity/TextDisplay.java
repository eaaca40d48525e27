// Stand-in for Paper's org.bukkit.entity.TextDisplay (not Paper).
package org.bukkit.entity;

public interface TextDisplay extends org.bukkit.entity.Display {
    void text(net.kyori.adventure.text.Component text);
    void setBackgroundColor(org.bukkit.Color color);
    void setLineWidth(int width);
    void setShadowed(boolean shadowed);
}
