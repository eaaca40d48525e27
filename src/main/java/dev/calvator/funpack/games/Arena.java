package dev.calvator.funpack.games;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** Снимок арены с возможностью постройки и уборки. Всё вернётся как было. */
final class Arena {

    /** Порядок важен: для каждого блока хранится первое, исходное состояние,
     *  откат идёт с хвоста — в порядке, обратном постройке. */
    private final LinkedHashMap<Block, BlockData> original = new LinkedHashMap<>();

    void set(Block b, Material m) {
        // putIfAbsent keeps the first, original state, so setting the same block again never
        // overwrites it. The clone stops later changes from leaking in.
        original.putIfAbsent(b, b.getBlockData().clone());
        // false means no physics updates.
        b.setType(m, false);
    }

    void set(Block b, BlockData d) {
        original.putIfAbsent(b, b.getBlockData().clone());
        b.setBlockData(d, false);
    }

    /** Запомнить блок, не трогая (если ставите его сами и знаете "как было"). */
    void remember(Block b) {
        original.putIfAbsent(b, b.getBlockData().clone());
    }

    /** Запомнить "как было" вручную — для блоков, которые перестанут быть этим же объектом. */
    void remember(Block b, BlockData before) {
        // The given data is cloned, so the caller may keep changing theirs.
        original.putIfAbsent(b, before.clone());
    }

    /** Была ли клетка уже тронута (снимок знает "как было"). */
    boolean contains(Block b) {
        return original.containsKey(b);
    }

    void restore() {
        // The entries are copied to a list so they can be walked backwards.
        List<Map.Entry<Block, BlockData>> list = new ArrayList<>(original.entrySet());
        for (int i = list.size() - 1; i >= 0; i--) {
            Map.Entry<Block, BlockData> e = list.get(i);
            e.getKey().setBlockData(e.getValue(), false);
        }
        // Clearing makes a second restore do nothing and lets the snapshot be reused.
        original.clear();
    }
}
