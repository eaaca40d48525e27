/*
 * Renders 512×640 card images with Java2D: a coloured header with an outlined price, an optional
 * caption, a scaled emblem, a name on one or two lines with a gradient fill, and a dark border.
 * Fonts come from the supplied resource function and are cached after the first successful load.
 * The text helpers shrink fonts through fit so that strings stay within a given width. rotate is a
 * separate static helper that turns any image by quarter turns, pixel by pixel.
 */
package dev.calvator.funpack.games;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/** Рисует плитки 512×640: цветная шапка с ценой, эмблема, название;
 *  шрифты берутся из ресурсов (DejaVu и запасной шрифт для знака валюты). */
final class MagnateTileArt {

    static final int W = 512, H = 640;
    /**
     * Maps a resource path to a stream; loadFont closes each stream it receives.
     */
    private final Function<String, InputStream> res;
    /**
     * Cached fonts; price is loaded last, so a non-null price means all four are set.
     */
    private Font sans, serif, italic, price;

    MagnateTileArt(Function<String, InputStream> res) { this.res = res; }

    /**
     * All four fonts load together on the first call. If any load throws, that call returns a
     * logical bold SansSerif font at the requested size, and the next call loads them again.
     */
    private Font font(String kind, float size) {
        try {
            if (price == null) {
                sans = loadFont("magnate/fonts/DejaVuSans-Bold.ttf");
                serif = loadFont("magnate/fonts/DejaVuSerif-Bold.ttf");
                italic = loadFont("magnate/fonts/DejaVuSans-BoldOblique.ttf");
                price = loadFont("magnate/fonts/FreeSansBold-price.ttf");
            }
        } catch (Exception ex) { return new Font(Font.SANS_SERIF, Font.BOLD, (int) size); }
        // "price" matches case-sensitively, while "serif" and "italic" ignore case; any other
        // kind, including null, gets the sans font.
        if ("price".equals(kind)) return price.deriveFont(size);
        Font f = "serif".equalsIgnoreCase(kind) ? serif : "italic".equalsIgnoreCase(kind) ? italic : sans;
        return f.deriveFont(size);
    }

    private Font loadFont(String r) throws Exception {
        // A missing resource makes requireNonNull throw, and font turns that into the SansSerif
        // fallback.
        try (InputStream in = res.apply(r)) { return Font.createFont(Font.TRUETYPE_FONT, Objects.requireNonNull(in)); }
    }

    /** kind: 0 — шапка цвета hex, 1 — тёмная шапка, иначе серая.
     *  head — текст цены в шапке, sub — подпись под шапкой или null.
     *  brandColor — один или два цвета через запятую для градиента названия. */
    BufferedImage draw(int kind, int hex, String name, String brandFont, String brandColor,
                       BufferedImage emblem, String head, String sub) {
        BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // Cream card background; the header, caption, emblem, name and border are painted over it
        // in that order.
        g.setColor(new Color(0xF6F4EC));
        g.fillRect(0, 0, W, H);

        // шапка: цвет компании или служебный, цена крупно с обводкой
        Color head0 = kind == 0 ? new Color(hex)
                : kind == 1 ? new Color(0x464852) : new Color(0x969BA5);
        g.setColor(head0);
        g.fillRect(0, 0, W, 126);
        g.setColor(head0.darker());
        g.fillRect(0, 126, W, 8);
        // The weighted brightness of the header colour picks the text colour. Pure red 0xFF0000
        // gives 0.3*255 = 76.5, below 185, so the text is white with an outline. Pale yellow
        // 0xFFFF99 gives 76.5+150.45+16.83 = 243.8, so the text is dark with no outline.
        double lum = 0.3 * head0.getRed() + 0.59 * head0.getGreen() + 0.11 * head0.getBlue();
        Color fg = lum < 185 ? Color.WHITE : new Color(0x281E14);
        Font pf = font("sans", 74);
        if (head.indexOf('\u20BC') >= 0 && !pf.canDisplay('\u20BC')) pf = font("price", 80); // запасной шрифт для знака валюты
        // The outline colour is two steps darker than the header and is passed only for dark
        // headers; on light headers stroke is null and only the fill is drawn.
        outlined(g, head, pf, fg, lum < 185 ? head0.darker().darker() : null, W / 2f, 66, W - 60);
        if (sub != null) {
            g.setColor(new Color(0x787882));
            centered(g, sub, font("sans", 24), W / 2f, 162, W - 40);
        }
        if (emblem != null) {
            // Scales the emblem to fit a 290×290 box, keeping its aspect ratio and enlarging small
            // images too; a 580×290 image gets sc 0.5 and is drawn at 290×145, centred at (256,
            // 318).
            double sc = Math.min(290.0 / emblem.getWidth(), 290.0 / emblem.getHeight());
            int ew = (int) (emblem.getWidth() * sc), eh = (int) (emblem.getHeight() * sc);
            g.drawImage(emblem, W / 2 - ew / 2, 318 - eh / 2, ew, eh, null);
        }
        wordmark(g, name, brandFont, brandColor, W / 2f, 548, W - 52);

        // рамка слева, справа и снизу
        g.setColor(new Color(0x1E1E24));
        // The top edge gets no border; the header covers it instead.
        g.fillRect(0, 0, 6, H);
        g.fillRect(W - 6, 0, 6, H);
        g.fillRect(0, H - 6, W, 6);
        g.dispose();
        return im;
    }

    private void outlined(Graphics2D g, String s, Font f, Color fill, Color stroke, float cx, float cy, int maxW) {
        Font ff = fit(g, s, f, maxW);
        FontRenderContext frc = g.getFontRenderContext();
        TextLayout tl = new TextLayout(s, ff, frc);
        float w = (float) tl.getBounds().getWidth(), h = (float) tl.getBounds().getHeight();
        // Places the glyph outline so its visual bounds are centred horizontally on cx, with the
        // baseline at cy + h/2, which centres text without descenders vertically on cy.
        Shape sh = tl.getOutline(AffineTransform.getTranslateInstance(cx - w / 2f - tl.getBounds().getX(), cy + h / 2f));
        if (stroke != null) {
            g.setColor(stroke);
            // The 8-px stroke is drawn before the fill, so the fill hides its inner half and about
            // 4 px of outline shows around the glyphs.
            g.setStroke(new BasicStroke(8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(sh);
        }
        g.setColor(fill);
        g.fill(sh);
    }

    private void centered(Graphics2D g, String s, Font f, float cx, float cy, int maxW) {
        Font ff = fit(g, s, f, maxW);
        g.setFont(ff);
        FontMetrics fm = g.getFontMetrics();
        // A baseline at cy + (ascent - descent)/2 puts the middle of the font's ascent-to-descent
        // span on cy.
        g.drawString(s, cx - fm.stringWidth(s) / 2f, cy + (fm.getAscent() - fm.getDescent()) / 2f);
    }

    /** уменьшает шрифт по 2 пт, пока текст шире maxW, но не мельче 18 пт */
    private Font fit(Graphics2D g, String s, Font f, int maxW) {
        Font ff = f;
        // A 74 pt start steps through 72, 70 and so on, stopping at 18 at the latest; text still
        // wider than maxW at that size is returned as is and may overflow.
        while (ff.getSize2D() > 18 && g.getFontMetrics(ff).stringWidth(s) > maxW)
            ff = ff.deriveFont(ff.getSize2D() - 2);
        return ff;
    }

    /** название крупно; если не влезает, делится по пробелу на две строки
     *  так, чтобы более широкая из них была как можно уже */
    private void wordmark(Graphics2D g, String name, String fontKind, String color, float cx, float cy, int maxW) {
        Font f = font(fontKind, 64);
        List<String> lines = new ArrayList<>(List.of(name));
        // A split is tried only when the name is too wide at 64 pt and contains a space; a single
        // long word stays on one line and is only shrunk.
        if (g.getFontMetrics(f).stringWidth(name) > maxW && name.contains(" ")) {
            String[] w = name.split(" ");
            int best = 1, bestW = Integer.MAX_VALUE;
            // Each split point k puts words 0..k-1 on the first line. For three words, k=1 takes
            // the wider of word one and words two–three, and k=2 the wider of words one–two and
            // word three. The smaller maximum wins, and a tie keeps the earlier k.
            for (int k = 1; k < w.length; k++) {
                String a = String.join(" ", Arrays.copyOfRange(w, 0, k));
                String b = String.join(" ", Arrays.copyOfRange(w, k, w.length));
                int m = Math.max(g.getFontMetrics(f).stringWidth(a), g.getFontMetrics(f).stringWidth(b));
                if (m < bestW) { bestW = m; best = k; }
            }
            lines = List.of(String.join(" ", Arrays.copyOfRange(w, 0, best)),
                    String.join(" ", Arrays.copyOfRange(w, best, w.length)));
        }
        Font ff = f;
        // fit is chained from line to line, so both lines end up at one size, small enough for
        // each line that needed shrinking.
        for (String l : lines) ff = fit(g, l, ff, maxW);
        g.setFont(ff);
        FontMetrics fm = g.getFontMetrics();
        // Line height is 1.05 times the font size, and the block of one or two lines is centred on
        // cy.
        int lh = (int) (ff.getSize2D() * 1.05f);
        float top = cy - (lh * lines.size()) / 2f;
        // один или два цвета через запятую: вертикальный градиент сверху вниз
        String[] cols = color == null ? new String[]{"#202020"} : color.split(",");
        Color c1 = new Color(parseRgb(cols[0], 0x202020));
        Color c2 = cols.length > 1 ? new Color(parseRgb(cols[1], 0x202020)) : c1;
        // The gradient runs from the top to the bottom of the text block; with one colour, c1 and
        // c2 are equal and the fill is solid.
        g.setPaint(new GradientPaint(0, top, c1, 0, top + lh * lines.size(), c2));
        for (int k = 0; k < lines.size(); k++) {
            String l = lines.get(k);
            // Each line is centred on cx and centred vertically in its own lh-high slot by the
            // same ascent/descent rule that centered uses.
            g.drawString(l, cx - fm.stringWidth(l) / 2f,
                    top + lh * k + lh / 2f + (fm.getAscent() - fm.getDescent()) / 2f);
        }
    }

    static int parseRgb(String hex, int fallback) {
        if (hex == null) return fallback;
        // Strips every '#' and keeps the low 24 bits: "#FF8800" gives 0xFF8800, and "1FF8800" also
        // gives 0xFF8800; text that is not hex returns the fallback.
        try { return Integer.parseInt(hex.trim().replace("#", ""), 16) & 0xFFFFFF; }
        catch (NumberFormatException ex) { return fallback; }
    }

    /** поворот на quarterTurnsCw четвертей по часовой (любое целое, берётся по модулю 4) */
    static BufferedImage rotate(BufferedImage src, int quarterTurnsCw) {
        int w = src.getWidth(), h = src.getHeight();
        // Negative counts are normalised as well: -1 gives ((-1 % 4) + 4) % 4 = 3, the same as
        // three clockwise turns.
        int q = ((quarterTurnsCw % 4) + 4) % 4;
        // For zero turns the source image itself is returned, not a copy.
        if (q == 0) return src;
        // An odd number of turns swaps width and height.
        BufferedImage dst = new BufferedImage(q % 2 == 0 ? w : h,
                q % 2 == 0 ? h : w, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = src.getRGB(x, y);
                switch (q) {
                    // Pixel (x, y) moves to (h-1-y, x), so the source's top-left corner lands at
                    // the top right of the result.
                    case 1 -> dst.setRGB(h - 1 - y, x, c);             // 90° по часовой
                    case 2 -> dst.setRGB(w - 1 - x, h - 1 - y, c);     // 180
                    // Three quarter turns move (x, y) to (y, w-1-x), so the top-left corner lands
                    // at the bottom left.
                    default -> dst.setRGB(y, w - 1 - x, c);            // 270
                }
            }
        return dst;
    }
}
