import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Build tool, not game code: writes every file under src/main/resources from the readable
 * descriptions in tools/data (sprites.txt, levels.txt, misc.txt, texts0.txt, texts1.txt).
 * Run from the repo root: java tools/MakeData.java. The output depends only on those files, so
 * every run writes the same bytes. Binary layouts are the ones the game reads: big-endian, except
 * the level entity records, which GameCanvas.loadFinished reads little-endian.
 */
public class MakeData {
    static final Path IN = Paths.get("tools/data");
    static final Path OUT = Paths.get("src/main/resources");
    // a..b or a..b/step: a line holding ranges is repeated once per value (all ranges in step)
    static final Pattern RANGE = Pattern.compile("(-?\\d+)\\.\\.(-?\\d+)(?:/(-?\\d+))?");
    // WxH:colour@dx,dy, optionally *n+ddx,ddy (n copies, each shifted)
    static final Pattern PART = Pattern.compile(
            "(\\d+)x(\\d+):(\\d+)@(-?\\d+),(-?\\d+)(?:\\*(\\d+)\\+(-?\\d+),(-?\\d+))?");
    static final Pattern MACRO = Pattern.compile("\\$(\\w+)(?:\\+(-?\\d+),(-?\\d+))?");

    public static void main(String[] args) throws IOException {
        sprites();
        levels();
        misc();
        texts(0);
        texts(1);
    }

    /** Big-endian byte sink with range checks, so a description error fails loudly. */
    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out u8(int v) {
            if (v < 0 || v > 255) throw new IllegalArgumentException("not a byte: " + v);
            b.write(v);
            return this;
        }

        Out s16(int v) {
            if (v < -32768 || v > 65535) throw new IllegalArgumentException("not a short: " + v);
            b.write(v >> 8 & 255);
            b.write(v & 255);
            return this;
        }

        Out le(int v, int bytes) {
            for (int i = 0; i < bytes; i++) b.write(v >> 8 * i & 255);
            return this;
        }

        Out ascii(String s) {
            b.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
            return this;
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    static void put(String name, byte[] data) throws IOException {
        Path p = OUT.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** The description's lines without '#' comments and blank lines. */
    static List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(IN.resolve(file), StandardCharsets.UTF_8)) {
            int c = l.indexOf('#');
            l = (c >= 0 ? l.substring(0, c) : l).trim();
            if (!l.isEmpty()) out.add(l);
        }
        return out;
    }

    static List<Integer> values(Matcher m) {
        int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2));
        int s = m.group(3) != null ? Integer.parseInt(m.group(3)) : b >= a ? 1 : -1;
        if (s == 0 || (b - a) * s < 0) throw new IllegalArgumentException("bad range " + m.group());
        List<Integer> v = new ArrayList<>();
        for (int i = a; s > 0 ? i <= b : i >= b; i += s) v.add(i);
        return v;
    }

    static List<String> expandLine(String line) {
        List<String> out = new ArrayList<>();
        for (int i = 0; ; i++) {
            Matcher m = RANGE.matcher(line);
            StringBuilder sb = new StringBuilder();
            int n = -1, last = 0;
            while (m.find()) {
                List<Integer> v = values(m);
                if (n >= 0 && n != v.size()) throw new IllegalArgumentException("ranges differ: " + line);
                n = v.size();
                sb.append(line, last, m.start()).append(v.get(i));
                last = m.end();
            }
            if (n < 0) return Collections.singletonList(line);
            out.add(sb.append(line.substring(last)).toString());
            if (i == n - 1) return out;
        }
    }

    /** In lists (sprite names, action steps) a..b stands for its values. */
    static List<String> expandList(String[] t, int from) {
        List<String> out = new ArrayList<>();
        for (int i = from; i < t.length; i++) {
            Matcher m = RANGE.matcher(t[i]);
            if (m.find()) {
                for (int v : values(m)) out.add(t[i].substring(0, m.start()) + v + t[i].substring(m.end()));
            } else {
                out.add(t[i]);
            }
        }
        return out;
    }

    // ---- sprites: palettes, modules, frames, actions (SpriteAnim.load) ----

    static final class Sprite {
        List<int[]> pals = new ArrayList<>();
        List<List<int[]>> frames = new ArrayList<>();   // parts: w, h, colour, dx, dy
        List<int[]> acts = new ArrayList<>();
        boolean inheritedPals;
    }

    static List<int[]> parts(String tok, Map<String, List<int[]>> macros) {
        List<int[]> out = new ArrayList<>();
        Matcher m = MACRO.matcher(tok);
        if (m.matches()) {
            int ox = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
            int oy = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
            List<int[]> def = macros.get(m.group(1));
            if (def == null) throw new IllegalArgumentException("no macro " + tok);
            for (int[] p : def) out.add(new int[] {p[0], p[1], p[2], p[3] + ox, p[4] + oy});
            return out;
        }
        if (!(m = PART.matcher(tok)).matches()) throw new IllegalArgumentException("bad part " + tok);
        int[] v = new int[8];
        for (int i = 0; i < 5; i++) v[i] = Integer.parseInt(m.group(i + 1));
        int n = m.group(6) != null ? Integer.parseInt(m.group(6)) : 1;
        for (int i = 0; i < n; i++) {
            int sx = i * (m.group(7) != null ? Integer.parseInt(m.group(7)) : 0);
            int sy = i * (m.group(8) != null ? Integer.parseInt(m.group(8)) : 0);
            out.add(new int[] {v[0], v[1], v[2], v[3] + sx, v[4] + sy});
        }
        return out;
    }

    static void sprites() throws IOException {
        Map<String, Sprite> byName = new TreeMap<>();
        Map<String, List<int[]>> macros = new HashMap<>();
        Sprite s = null;
        for (String line : lines("sprites.txt")) {
            String[] t = line.split("\\s+");
            switch (t[0]) {
                case "s": {   // s NAME... [like OTHER]: one description written to every NAME
                    List<String> names = expandList(t, 1);
                    s = new Sprite();
                    int like = names.indexOf("like");
                    if (like >= 0) {
                        Sprite o = byName.get(names.get(like + 1));
                        s.pals.addAll(o.pals);
                        s.frames.addAll(o.frames);
                        s.acts.addAll(o.acts);
                        s.inheritedPals = true;
                        names = names.subList(0, like);
                    }
                    for (String n : names) byName.put(n, s);
                    break;
                }
                case "p": {   // p RRGGBB...: one palette; a copied sprite's first p replaces them
                    if (s.inheritedPals) s.pals.clear();
                    s.inheritedPals = false;
                    int[] c = new int[t.length - 1];
                    for (int i = 1; i < t.length; i++) c[i - 1] = Integer.parseInt(t[i], 16);
                    s.pals.add(c);
                    break;
                }
                case "d": {   // d NAME parts...: a named part group, used in frames as $NAME[+dx,dy]
                    List<int[]> def = new ArrayList<>();
                    for (int i = 2; i < t.length; i++) def.addAll(parts(t[i], macros));
                    macros.put(t[1], def);
                    break;
                }
                case "f":     // f parts... [*n]: one frame (n copies); ranges make one frame per value
                    for (String l : expandLine(line)) {
                        String[] u = l.split("\\s+");
                        int copies = 1, end = u.length;
                        if (u[end - 1].startsWith("*")) copies = Integer.parseInt(u[--end].substring(1));
                        List<int[]> f = new ArrayList<>();
                        for (int i = 1; i < end; i++) f.addAll(parts(u[i], macros));
                        for (int i = 0; i < copies; i++) s.frames.add(f);
                    }
                    break;
                case "a": {   // a frame...: one action
                    List<String> v = expandList(t, 1);
                    int[] a = new int[v.size()];
                    for (int i = 0; i < a.length; i++) a[i] = Integer.parseInt(v.get(i));
                    s.acts.add(a);
                    break;
                }
                default:
                    throw new IllegalArgumentException("sprites.txt: " + line);
            }
        }
        for (Map.Entry<String, Sprite> e : byName.entrySet()) put(e.getKey(), sprite(e.getValue(), e.getKey()));
    }

    static byte[] sprite(Sprite s, String name) {
        if (s.pals.isEmpty() || s.acts.isEmpty()) throw new IllegalArgumentException(name + ": no palette or action");
        int colours = Integer.MAX_VALUE;
        Out o = new Out().u8(s.pals.size());
        for (int[] p : s.pals) {
            colours = Math.min(colours, p.length);
            o.u8(p.length);
            for (int c : p) o.u8(c >> 16).u8(c >> 8 & 255).u8(c & 255);
        }
        // modules are the distinct (w, h, colour) triples in order of first use
        List<String> mods = new ArrayList<>();
        for (List<int[]> f : s.frames) {
            for (int[] p : f) {
                String k = p[0] + " " + p[1] + " " + p[2];
                if (!mods.contains(k)) mods.add(k);
            }
        }
        o.u8(mods.size());
        for (String k : mods) {
            String[] v = k.split(" ");
            if (Integer.parseInt(v[2]) >= colours) throw new IllegalArgumentException(name + ": colour " + v[2]);
            o.u8(Integer.parseInt(v[0])).u8(Integer.parseInt(v[1])).u8(Integer.parseInt(v[2]));
        }
        o.u8(s.frames.size());
        for (List<int[]> f : s.frames) {
            o.u8(f.size());
            for (int[] p : f) o.u8(mods.indexOf(p[0] + " " + p[1] + " " + p[2])).s16(p[3]).s16(p[4]);
        }
        o.u8(s.acts.size());
        for (int[] a : s.acts) {
            o.u8(a.length);
            for (int f : a) {
                if (f >= s.frames.size()) throw new IllegalArgumentException(name + ": no frame " + f);
                o.u8(f);
            }
        }
        return o.bytes();
    }

    // ---- levels: packs /3 ... /10 ----

    static final String[] OPS = {"end", "wait", "walk", "dialog", "shake"};

    static int lvl = -1, width, nextId, records;
    static byte[] tiles;
    static Out ents, script;

    // One entity record: the 16 fields cActor's header lays out; ids are handed out in order.
    static void rec(int type, int x, int y, int layer, int left, int x0, int y0, int x1, int y1,
            int p0, int p1, int p2, int flags, int health) {
        int[] f = {type, x, y, ++nextId, layer, left, x0, y0, x1, y1, p0, p1, 0, p2, flags, health};
        ents.u8(f.length);
        for (int v : f) ents.le(v, 2);
        records++;
    }

    static void region(int type, int x0, int x1, int p0, int p1, int p2) {
        rec(type, (x0 + x1) / 2, 280, 100, 0, x0, 0, x1, 320, p0, p1, p2, 0, 0);
    }

    static void endLevel() throws IOException {
        if (lvl < 0) return;
        String pack = (3 + lvl) + "/";
        put(pack + "0", ents.bytes());
        put(pack + "1", tiles);
        put(pack + "2", new Out().s16(width).s16(16).bytes());
        put(pack + "3", script.bytes());
        System.out.println("level " + lvl + ": " + width + " tiles, " + records + " records");
    }

    static void levels() throws IOException {
        for (String line : lines("levels.txt")) {
            String[] t = line.split("\\s+");
            int[] n = new int[t.length];
            for (int i = 1; i < t.length; i++) n[i] = t[i].matches("-?\\d+") ? Integer.parseInt(t[i]) : 0;
            switch (t[0]) {
                case "level":     // level N WIDTH: ground (rows 14-15) everywhere until pits cut it
                    endLevel();
                    lvl = n[1];
                    width = n[2];
                    tiles = new byte[width * 16];
                    for (int i = 14 * width; i < tiles.length; i++) tiles[i] = 20;
                    ents = new Out();
                    script = new Out();
                    nextId = records = 0;
                    break;
                case "pit":       // pit COL0 COL1: no ground in these columns
                    for (int c = n[1]; c <= n[2]; c++) tiles[14 * width + c] = tiles[15 * width + c] = 0;
                    break;
                case "plat":      // plat COL0 COL1 ROW: a one-tile ledge
                    for (int c = n[1]; c <= n[2]; c++) tiles[n[3] * width + c] = 20;
                    break;
                case "player":
                    rec(0, 260, 280, 150, 0, -10, -44, 10, 0, 0, 0, 0, 1, 0);
                    break;
                case "back40":    // back40 X: the far strip; its box reaches far right so it
                                  // stays in view while it scrolls at a fifth of the camera's pace
                    rec(40, n[1], 280, 10, 0, -20, -280, 400, 0, 0, 0, 0, 0, 0);
                    break;
                case "back43":    // back43 X LAYER
                    rec(43, n[1], 280, n[2], 0, -30, -140, 30, 0, 0, 0, 0, 0, 0);
                    break;
                case "enemy":     // enemy TYPE X HEALTH DAMAGE MONEY (facing left, towards the player)
                    rec(n[1], n[2], 280, 150, 1, -12, -44, 12, 0, n[4], n[5], 0, 0, n[3]);
                    break;
                case "boss":      // boss X HEALTH DAMAGE: its box is absolute, a 60 x 90 body
                    rec(60, n[1], 280, 150, 1, n[1] - 30, 190, n[1] + 30, 280, n[3], 0, 0, 0, n[2]);
                    break;
                case "chest":     // chest X
                    rec(71, n[1], 280, 140, 0, -12, -24, 12, 0, 0, 0, 0, 0, 0);
                    break;
                case "wake":      // wake X0 X1
                    region(2, n[1], n[2], 0, 0, 0);
                    break;
                case "lock":      // lock X0 X1: camera-lock fight
                    region(1, n[1], n[2], 0, 0, 0);
                    break;
                case "kills":     // kills X0 X1 COUNT SECONDS REWARD: kill challenge
                    region(4, n[1], n[2], n[3], n[4], n[5]);
                    break;
                case "event":     // event X0 X1 dialog FIRST COUNT | tutorial | script
                    region(3, n[1], n[2], Arrays.asList("dialog", "tutorial", "script").indexOf(t[3]),
                            n.length > 4 ? n[4] : 0, n.length > 5 ? n[5] : 0);
                    break;
                case "exit":      // the last two tiles of the map, full height
                    region(5, width * 20 - 40, width * 20, 0, 0, 0);
                    break;
                case "script":    // script OP ARGS; OP ARGS; ...  (PlatformState commands)
                    for (String c : line.substring(6).split(";")) {
                        String[] a = c.trim().split("\\s+");
                        int op = Arrays.asList(OPS).indexOf(a[0]);
                        if (op < 0) throw new IllegalArgumentException("script op " + a[0]);
                        script.u8(op);
                        for (int i = 1; i < a.length; i++) script.s16(Integer.parseInt(a[i]));
                    }
                    break;
                default:
                    throw new IllegalArgumentException("levels.txt: " + line);
            }
        }
        endLevel();
    }

    // ---- tables, sounds, images ----

    static void misc() throws IOException {
        for (String line : lines("misc.txt")) {
            String[] t = line.split("\\s+");
            switch (t[0]) {
                case "table": {   // table NAME COUNT MUL MOD: value i is i * MUL % MOD
                    Out o = new Out();
                    for (int i = 0; i < Integer.parseInt(t[2]); i++) {
                        o.s16(i * Integer.parseInt(t[3]) % Integer.parseInt(t[4]));
                    }
                    put(t[1], o.bytes());
                    break;
                }
                case "midi": {    // midi NAME NOTE: format 0, one beat of a note at velocity 0
                    int note = Integer.parseInt(t[2]);
                    Out trk = new Out().u8(0).u8(0xFF).u8(0x51).u8(3).u8(0x07).u8(0xA1).u8(0x20)
                            .u8(0).u8(0x90).u8(note).u8(0).u8(0x60).u8(0x80).u8(note).u8(0)
                            .u8(0).u8(0xFF).u8(0x2F).u8(0);
                    byte[] b = trk.bytes();
                    Out o = new Out().ascii("MThd").s16(0).s16(6).s16(0).s16(1).s16(96)
                            .ascii("MTrk").s16(0).s16(b.length);
                    o.b.writeBytes(b);
                    put(t[1], o.bytes());
                    break;
                }
                case "wav": {     // wav NAME RATE SAMPLES: PCM mono 8-bit silence (128)
                    int rate = Integer.parseInt(t[2]), n = Integer.parseInt(t[3]);
                    Out o = new Out().ascii("RIFF").le(36 + n, 4).ascii("WAVEfmt ").le(16, 4).le(1, 2).le(1, 2)
                            .le(rate, 4).le(rate, 4).le(1, 2).le(8, 2).ascii("data").le(n, 4);
                    for (int i = 0; i < n; i++) o.u8(128);
                    put(t[1], o.bytes());
                    break;
                }
                case "image": {   // image NAME W H RRGGBB[:height]...: flat bands top to bottom
                    int w = Integer.parseInt(t[2]), h = Integer.parseInt(t[3]), y = 0;
                    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    for (int i = 4; i < t.length; i++) {
                        String[] band = t[i].split(":");
                        int end = band.length > 1 ? y + Integer.parseInt(band[1]) : h;
                        for (; y < end; y++) {
                            for (int x = 0; x < w; x++) img.setRGB(x, y, Integer.parseInt(band[0], 16));
                        }
                    }
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    ImageIO.write(img, "png", b);
                    put(t[1], b.toByteArray());
                    break;
                }
                default:
                    throw new IllegalArgumentException("misc.txt: " + line);
            }
        }
    }

    // ---- text sets: pack /11 entries 0 and 1 ----

    static void texts(int set) throws IOException {
        TreeMap<Integer, String> byId = new TreeMap<>();
        for (String l : Files.readAllLines(IN.resolve("texts" + set + ".txt"), StandardCharsets.UTF_8)) {
            if (l.isEmpty() || l.startsWith("#")) continue;
            int tab = l.indexOf('\t');
            String text = l.substring(tab + 1);
            StringBuilder sb = new StringBuilder();
            // set 1: "@-255 " names the speaker's portrait; it is stored as the first short
            if (set == 1 && text.startsWith("@")) {
                int sp = text.indexOf(' ');
                sb.append((char) Integer.parseInt(text.substring(1, sp)));
                text = text.substring(sp + 1);
            }
            Matcher m = Pattern.compile("\\{(\\d+)\\}").matcher(text);
            int last = 0;
            while (m.find()) {
                sb.append(text, last, m.start()).append((char) (0xE000 + Integer.parseInt(m.group(1))));
                last = m.end();
            }
            byId.put(Integer.parseInt(l.substring(0, tab).trim()), sb.append(text.substring(last)).toString());
        }
        int count = byId.isEmpty() ? 0 : byId.lastKey() + 1;
        Out o = new Out().s16(count);
        for (int i = 0; i < count; i++) {
            String s = byId.getOrDefault(i, "");
            o.s16(s.length());
            for (int j = 0; j < s.length(); j++) o.s16(s.charAt(j));
        }
        put("11/" + set, o.bytes());
        System.out.println("text set " + set + ": " + count + " texts");
    }
}
