package dev.calvator.funpack.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A tumbling cubic die: a white block display with thin black pip block displays sunk into its
 * faces, plus an ItemDisplay showing the die item model. All parts start hidden and every
 * transform animates via display interpolation.
 */
final class MagnateDice {
    // Face normals; VALUES gives the number shown on each face.
    private static final float[][] NORMALS = {
            {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}
    };
    // Opposite faces sum to 7.
    private static final int[] VALUES = {1, 6, 2, 5, 3, 4};
    // Pip offsets (u, v) on a 3x3 grid, indexed by face value.
    private static final int[][][] PIPS = {
            {},
            {{0, 0}},
            {{-1, -1}, {1, 1}},
            {{-1, -1}, {0, 0}, {1, 1}},
            {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}},
            {{-1, -1}, {1, -1}, {0, 0}, {-1, 1}, {1, 1}},
            {{-1, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {1, 1}}
    };
    // Pip face size, pip thickness along the normal, and how far a pip is sunk into the body.
    private static final float PIP = 0.20f;
    private static final float THIN = 0.02f;
    private static final float INSET = 0.004f;
    private final float size;
    private final Location anchor;
    private BlockDisplay body;
    private ItemDisplay solid;
    private final List<BlockDisplay> pips = new ArrayList<>();
    private final List<Vector3f> pipCenters = new ArrayList<>();
    private final List<Vector3f> pipScales = new ArrayList<>();
    private Vector3f lastCenter = new Vector3f(0, -50, 0);
    private Quaternionf lastRot = new Quaternionf();

    MagnateDice(World w, Location anchor, float size, Consumer<Entity> track) {
        this.size = size;
        this.anchor = anchor.clone();
        body = spawn(w, Material.WHITE_CONCRETE, track);
        for (int f = 0; f < 6; f++) {
            float[] n = NORMALS[f];
            int value = VALUES[f];
            for (int[] p : PIPS[value]) {
                Vector3f nn = new Vector3f(n[0], n[1], n[2]);
                // Tangent axis for the pip grid: X on the top and bottom faces, Y on the sides, so
                // it is never parallel to the normal. b completes the in-face pair.
                Vector3f a = Math.abs(n[1]) > 0.5f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
                Vector3f b = new Vector3f(nn).cross(a);
                // The centre sits 0.5 + 0.01 - 0.004 = 0.506 body units out, so the pip spans
                // 0.496 to 0.516: 0.004 inside the body, 0.016 proud. Grid step 0.26 with
                // 0.20-wide pips puts the outer edges at 0.36, inside the 0.5 half-face.
                Vector3f c = new Vector3f(nn).mul(0.5f + THIN / 2 - INSET)
                        .add(new Vector3f(a).mul(p[0] * 0.26f)).add(new Vector3f(b).mul(p[1] * 0.26f));
                pipCenters.add(c);
                // Faces are axis-aligned, so the pip is thin along the normal's axis and PIP wide
                // on the other two.
                pipScales.add(new Vector3f(
                        Math.abs(n[0]) > 0.5f ? THIN : PIP,
                        Math.abs(n[1]) > 0.5f ? THIN : PIP,
                        Math.abs(n[2]) > 0.5f ? THIN : PIP));
                // pips, pipCenters and pipScales grow together and share an index; 21 pips in all.
                pips.add(spawn(w, Material.BLACK_CONCRETE, track));
            }
        }
        solid = w.spawn(anchor, ItemDisplay.class, id -> {
            ItemStack it = new ItemStack(Material.WHITE_CONCRETE);
            ItemMeta meta = it.getItemMeta();
            meta.setItemModel(new NamespacedKey("funpack", "magnate/die"));
            it.setItemMeta(meta);
            id.setItemStack(it);
            id.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            id.setPersistent(false);
            id.setBrightness(new Display.Brightness(15, 15));
            id.setViewRange(4f);
            id.setVisibleByDefault(false);
        });
        track.accept(solid);
        // Parks every part 50 below the anchor at once, before the first real pose.
        hide();
    }

    /** The block-display parts (pips and body), without the item display. */
    List<Entity> blockParts() {
        List<Entity> out = new ArrayList<>(pips);
        out.add(body);
        return out;
    }

    Entity solid() { return solid; }

    private BlockDisplay spawn(World w, Material m, Consumer<Entity> track) {
        BlockDisplay d = w.spawn(anchor, BlockDisplay.class, id -> {
            id.setBlock(m.createBlockData());
            // Not saved with the chunk, and hidden from every player until shown to them
            // individually.
            id.setPersistent(false);
            id.setBrightness(new Display.Brightness(15, 15));
            id.setViewRange(4f);
            id.setVisibleByDefault(false);
        });
        track.accept(d);
        return d;
    }

    /** Pose every part at a center+rotation, interpolated over the given ticks. */
    void pose(Vector3f center, Quaternionf rot, int ticks) {
        // Copies, so later changes to the caller's vectors do not move center().
        lastCenter = new Vector3f(center);
        lastRot = new Quaternionf(rot);
        float half = size / 2f;
        // A block display's box spans from its translation corner along +X, +Y and +Z, scaled then
        // rotated about that corner. Putting the corner at center minus the rotated half-size
        // keeps the cube centred while it turns.
        Vector3f bcorner = new Vector3f(center).sub(new Vector3f(half, half, half).rotate(new Quaternionf(rot)));
        apply(body, bcorner, rot, new Vector3f(size, size, size), ticks);
        for (int i = 0; i < pips.size(); i++) {
            Vector3f s = new Vector3f(pipScales.get(i)).mul(size);
            Vector3f cw = new Vector3f(pipCenters.get(i)).mul(size).rotate(new Quaternionf(rot)).add(center);
            // Each pip centre turns with the body about center, then steps back by its own rotated
            // half-extent.
            Vector3f corner = new Vector3f(cw).sub(new Vector3f(s).mul(0.5f).rotate(new Quaternionf(rot)));
            apply(pips.get(i), corner, rot, s, ticks);
        }
        if (solid != null && solid.isValid()) {
            solid.setInterpolationDelay(0);
            solid.setInterpolationDuration(ticks);
            // The item model is centred on the display origin, so it takes center directly instead
            // of a corner.
            solid.setTransformation(new Transformation(
                    new Vector3f(center), new Quaternionf(rot), new Vector3f(size, size, size), new Quaternionf()));
        }
    }

    // Zero delay + exact tick duration, so poses chain with no holds and no interpolation gaps.
    private static void apply(BlockDisplay d, Vector3f corner, Quaternionf rot, Vector3f scale, int ticks) {
        if (!d.isValid()) return;
        d.setInterpolationDelay(0);
        d.setInterpolationDuration(ticks);
        d.setTransformation(new Transformation(corner, new Quaternionf(rot), scale, new Quaternionf()));
    }

    /** Per-tick frames for a roll: a fall, decaying bounces, and a spin that unwinds onto the given face. */
    List<Frame> plan(int target, Vector3f from, Vector3f c0, Random rng) {
        // Final pose shows the target face up at a random yaw.
        float yaw = (float) (rng.nextFloat() * Math.PI * 2);
        // Once the spin angle reaches zero, rot equals land, so the last frames show exactly the
        // target face.
        Quaternionf land = faceUp(target, yaw);
        // An up component of 0.3 to 1.3 before normalising keeps the spin axis tilted toward
        // vertical.
        Vector3f axis = new Vector3f(rng.nextFloat() - 0.5f, 0.3f + rng.nextFloat(), rng.nextFloat() - 0.5f).normalize();
        // 5 to 7 half-turns plus under one radian: about 2.5 to 3.66 full turns.
        float turns = (float) (Math.PI * (5 + rng.nextInt(3)) + rng.nextFloat());
        float h = size / 2f;
        int[] k = {11, 21, 28, 33};          // ticks at which the die touches the ground
        // Bounce i runs between contacts i-1 and i and peaks ap[i] above rest halfway, e.g. t = 16
        // gives h + 1.1. ap[0] is never read.
        float[] ap = {0, 1.1f, 0.42f, 0.12f};
        int total = 40;
        int settle = 33;                     // from here on the die rests on the result
        List<Frame> out = new ArrayList<>();
        // 41 frames, t = 0 to 40; frames 33 to 40 hold the result.
        for (int t = 0; t <= total; t++) {
            float py;
            if (t <= k[0]) {
                float s = (float) t / k[0];
                // y = 0 is the landing surface: the centre rests at h so the bottom face touches
                // it.
                py = from.y + (h - from.y) * s * s;  // accelerating fall
            } else if (t >= settle) {
                py = h;  // settled on the ground
            } else {
                int s = t < k[1] ? 1 : t < k[2] ? 2 : 3;
                // At a contact tick p is 0, so consecutive arcs join at h without a jump.
                float p = (float) (t - k[s - 1]) / (k[s] - k[s - 1]);
                py = h + ap[s] * 4f * p * (1 - p);   // parabolic bounce arc
            }
            float u = Math.min(1f, (float) t / settle);
            float e = 1 - (1 - u) * (1 - u);     // ease-out toward the target
            Vector3f c = new Vector3f(from).lerp(c0, e);
            c.y = py;
            // The spin angle falls as (1 - t/settle)^2, reaching zero at settle.
            float s = Math.max(0f, 1 - (float) t / settle);
            Quaternionf rot = new Quaternionf().rotateAxis(turns * s * s, axis).mul(land);
            out.add(new Frame(c, rot));
        }
        return out;
    }

    record Frame(Vector3f center, Quaternionf rot) {}

    static Quaternionf faceUp(int value, float yaw) {
        // Turns the face holding value onto +Y, matching the NORMALS/VALUES layout; any value
        // outside 1 to 6 lands showing 4.
        Quaternionf base = switch (value) {
            case 1 -> new Quaternionf();
            case 2 -> new Quaternionf().rotateZ((float) (Math.PI / 2));
            case 3 -> new Quaternionf().rotateX((float) (-Math.PI / 2));
            case 5 -> new Quaternionf().rotateZ((float) (-Math.PI / 2));
            case 6 -> new Quaternionf().rotateX((float) Math.PI);
            default -> new Quaternionf().rotateX((float) (Math.PI / 2));
        };
        // Yaw about world Y comes last, so the chosen face stays up.
        return new Quaternionf().rotateY(yaw).mul(base);
    }

    /** A random rotation. */
    static Quaternionf random(Random rng) {
        return new Quaternionf().rotateXYZ(rng.nextFloat() * 6.28f, rng.nextFloat() * 6.28f, rng.nextFloat() * 6.28f);
    }

    float size() { return size; }

    Vector3f center() { return new Vector3f(lastCenter); }

    void hide() {
        // Zero ticks makes the parts jump instead of animating; this also moves center() to the
        // parked point.
        pose(new Vector3f(0, -50, 0), new Quaternionf(), 0);
    }

}
