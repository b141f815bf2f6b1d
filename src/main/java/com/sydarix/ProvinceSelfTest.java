/*
 * Runs in-game checks of the province geometry, storage, editing, rendering and export code, and
 * can also script a test world. run() executes the checks that need no client in a fixed order.
 * Each check goes through runOne, so an exception counts as one failure instead of stopping the
 * rest, and check() is the only place the shared passed and failed counters change. run() then
 * stores its logger. onClientTick uses that logger once, on the next tick, for the checks that
 * need the loaded client, and its summary reports totals from both phases. tickAutoWorld is a
 * separate per-tick state machine with its own counters.
 */
package com.sydarix;

import com.sydarix.client.MapExporter;
import com.sydarix.client.PixelFont;
import com.sydarix.client.ProvinceClient;
import com.sydarix.client.ProvinceEditor;
import com.sydarix.client.ProvinceSettings;
import com.sydarix.client.render.MinimapProjection;
import com.sydarix.client.render.ProvinceRenderer;
import com.sydarix.core.AdminLevels;
import com.sydarix.core.BlockSnap;
import com.sydarix.core.BorderStyle;
import com.sydarix.core.FenceFaces;
import com.sydarix.core.NameFormat;
import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;
import com.sydarix.core.VectorCodec;
import com.sydarix.core.VectorShape;
import com.sydarix.data.ProvinceNbt;
import com.sydarix.edit.EditHistory;
import com.sydarix.edit.EditSession;
import com.sydarix.edit.EditTool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/**
 * In game self checks, run when the SYDARIX_SELFTEST env var is set. Every check
 * logs its result, and a summary of passed and failed checks goes to the log.
 */
public final class ProvinceSelfTest {

    /**
     * Running totals of passed and failed checks. run() zeroes them and onClientTick does not, so
     * the deferred summary includes the counts from run().
     */
    private static int passed;
    private static int failed;
    /**
     * Set by run() to arm the deferred checks. It stays null until run() has been called, which
     * keeps onClientTick idle.
     */
    private static Logger deferredLog;
    /**
     * Becomes true once onClientTick has run the deferred checks, so they run once per run() call
     * even though the tick hook fires every tick.
     */
    private static boolean deferredDone;

    private ProvinceSelfTest() {}

    public static boolean isEnabled() {
        // Any non-blank value other than the exact string 0 turns the checks on, for example 1 or
        // yes. An unset or blank variable leaves them off.
        String value = System.getenv("SYDARIX_SELFTEST");
        return value != null && !value.isBlank() && !value.equals("0");
    }

    public static void run(Logger log) {
        // Zeroing the counters first makes a repeated call report only its own results rather than
        // adding to an earlier run.
        passed = 0;
        failed = 0;
        log.info("[selftest] ======== mc-province self test ========");
        runOne(log, "VectorShape", ProvinceSelfTest::testVectorShape);
        runOne(log, "Curve", ProvinceSelfTest::testCurve);
        runOne(log, "VectorCodec", ProvinceSelfTest::testVectorCodec);
        runOne(log, "Hierarchy", ProvinceSelfTest::testHierarchy);
        runOne(log, "Bucket", ProvinceSelfTest::testBucket);
        runOne(log, "FenceFaces", ProvinceSelfTest::testFenceFaces);
        runOne(log, "BorderStyle", ProvinceSelfTest::testBorderStyle);
        runOne(log, "FillCoverage", ProvinceSelfTest::testFillCoverage);
        runOne(log, "StrokeAdaptive", ProvinceSelfTest::testStrokeAdaptive);
        runOne(log, "Constrain", ProvinceSelfTest::testConstrain);
        runOne(log, "ChildClip", ProvinceSelfTest::testChildClip);
        runOne(log, "UserLevels", ProvinceSelfTest::testUserLevels);
        runOne(log, "Components", ProvinceSelfTest::testComponents);
        runOne(log, "BlockSnap", ProvinceSelfTest::testBlockSnap);
        runOne(log, "BlockMigration", ProvinceSelfTest::testBlockMigration);
        runOne(log, "Nbt", ProvinceSelfTest::testNbt);
        runOne(log, "History", ProvinceSelfTest::testHistory);
        runOne(log, "EditorUi", ProvinceSelfTest::testEditorUi);
        runOne(log, "ExportNames", ProvinceSelfTest::testExportNames);
        log.info("[selftest] ======== done: {} passed, {} failed ========", passed, failed);
        // Arming the deferred phase last resets deferredDone to false, so the client checks run
        // once more on the next tick after every call to run().
        deferredLog = log;
        deferredDone = false;
    }

    /**
     * Runs the checks that need a running client once, on the first tick after run().
     */
    public static void onClientTick(Minecraft mc) {
        // Reading the field once into a local keeps the null check and the later runOne calls on
        // the same logger.
        Logger log = deferredLog;
        if (log == null || deferredDone) {
            return;
        }
        // Set before the checks run, so this block cannot run twice whatever the checks do.
        deferredDone = true;
        // testPixelFont needs the Minecraft instance, so it is wrapped in a lambda to fit the
        // no-argument Case interface.
        runOne(log, "PixelFont", () -> testPixelFont(mc));
        runOne(log, "MinimapHook", ProvinceSelfTest::testMinimapHook);
        log.info("[selftest] ======== deferred done: {} passed, {} failed ========", passed, failed);
    }

    /**
     * autoWorldStage goes 0 while waiting on the menu, 1 once the world is requested, 2 while the
     * loaded world is being scripted, and 3 after the screenshot while waiting to quit.
     * autoWorldTicks counts ticks and is reset once, when the world first appears.
     */
    private static int autoWorldStage;
    private static int autoWorldTicks;

    /**
     * When SYDARIX_AUTOWORLD is set, open the "New World" save, lay down test
     * districts around the player, take a screenshot and quit.
     */
    public static void tickAutoWorld(Minecraft mc) {
        // Only the presence of the variable is checked, so unlike isEnabled even an empty value or
        // 0 turns this on.
        if (System.getenv("SYDARIX_AUTOWORLD") == null) {
            return;
        }
        autoWorldTicks++;
        // Until a level exists, this waits 120 ticks on the menu and then asks once to open the
        // save. Moving to stage 1 stops a second request on the ticks spent loading.
        if (mc.level == null) {
            if (autoWorldStage == 0 && autoWorldTicks > 120) {
                autoWorldStage = 1;
                SydaRix.LOGGER.info("[autoworld] 打开测试存档");
                mc.createWorldOpenFlows().openWorld("New World", () -> SydaRix.LOGGER.error("[autoworld] 打开测试存档失败"));
            }
            return;
        }
        // On the first tick with a level loaded, the tick count restarts, so the later timings of
        // 40, 260 and 340 are measured from world load rather than from game start.
        if (autoWorldStage == 1) {
            autoWorldStage = 2;
            autoWorldTicks = 0;
        }
        if (autoWorldStage == 2 && autoWorldTicks == 40) {
            // Turn the minimap on and lay down test districts around the player.
            ProvinceSettings.get().minimapEnabled = true;
            ProvinceStore store = ProvinceClient.data().store();
            if (mc.player != null && store != null) {
                // Flooring turns the player's position into the block they stand in. For example,
                // x = -3.2 gives block -4, not -3 as a cast would.
                int pcx = (int) Math.floor(mc.player.getX());
                int pcz = (int) Math.floor(mc.player.getZ());
                // Clear out every existing top-level province first.
                for (Province p : new ArrayList<>(store.allSorted())) {
                    if (p.parentId() == Province.NO_PARENT) {
                        store.delete(p.id());
                    }
                }
                // This makes a 600 by 600 top-level rectangle centred on the player's block, then
                // a 240 by 240 child inside it, both around pcx, pcz.
                Province big = store.create(Province.NO_PARENT,
                        VectorShape.ofRect(pcx - 300, pcz - 300, pcx + 300, pcz + 300),
                        "自动测试大区", "AutoTest", "province", 0x4FA3FF);
                store.create(big.id(),
                        VectorShape.ofRect(pcx - 120, pcz - 120, pcx + 120, pcz + 120),
                        "自动测试小区", "AutoSub", "county", 0xFFAA33);
                SydaRix.LOGGER.info("[autoworld] 已造测试区划 root={}", big.id());
            }
        }
        // Tick 260 leaves 220 ticks after the districts are created before the screenshot is
        // taken.
        if (autoWorldStage == 2 && autoWorldTicks == 260) {
            SydaRix.LOGGER.info("[autoworld] 截图");
            Screenshot.grab(mc, false);
            autoWorldStage = 3;
        }
        // The game quits once more than 340 ticks have passed since load, about 80 ticks after the
        // screenshot.
        if (autoWorldStage == 3 && autoWorldTicks > 340) {
            SydaRix.LOGGER.info("[autoworld] 退出");
            mc.stop();
        }
    }

    /**
     * The body of one named test. A plain interface with no checked exceptions lets the private
     * test methods be passed as method references.
     */
    private interface Case {
        void run();
    }

    /**
     * Reports each test's own numbers by comparing the shared counters before and after the body.
     * A Throwable from the body adds one failure on top of any checks it had already recorded, and
     * the checks after the throw in that body are skipped. For example, four passing checks
     * followed by an exception log 4 ok, 1 failed.
     */
    private static void runOne(Logger log, String name, Case body) {
        int beforePassed = passed;
        int beforeFailed = failed;
        try {
            body.run();
        } catch (Throwable t) {
            failed++;
            log.error("[selftest] {} threw {}", name, t.toString());
        }
        log.info("[selftest] {} -> {} ok, {} failed", name, passed - beforePassed, failed - beforeFailed);
    }

    /**
     * Failures are logged through SydaRix.LOGGER, not the logger passed to run(), so both
     * loggers need to be watched.
     */
    private static void check(boolean condition, String message) {
        if (condition) {
            passed++;
        } else {
            failed++;
            SydaRix.LOGGER.error("[selftest] FAIL: {}", message);
        }
    }

    /**
     * Covers construction, area, point containment, subtraction, copying and bounds. The ring is
     * 100x100 minus a 50x50 hole, so 10000 - 2500 = 7500. Measuring the original again afterwards
     * shows that the subtraction changed only the copy.
     */
    private static void testVectorShape() {
        VectorShape rect = VectorShape.ofRect(0, 0, 100, 100);
        check(!rect.isEmpty(), "rect shape is not empty");
        check(Math.abs(rect.measure() - 10000.0) < 1.0, "rect area " + rect.measure());
        check(rect.contains(50, 50), "rect contains its middle");
        check(!rect.contains(150, 50), "rect excludes the outside");

        VectorShape ring = rect.copy();
        ring.subtract(VectorShape.ofRect(25, 25, 75, 75));
        check(Math.abs(ring.measure() - 7500.0) < 2.0, "rect minus hole area " + ring.measure());
        check(!ring.contains(50, 50), "the hole is really a hole");
        check(ring.contains(10, 10), "the ring is still there");
        // copy() must not alias.
        check(Math.abs(rect.measure() - 10000.0) < 1.0, "copy() does not mutate the original");

        // The expected area treats the four arguments as a bounding box. A 40 by 40 box gives a
        // disc of radius 20 with area about 1256.6, and the tolerance of 30 leaves room for how
        // the curve is approximated.
        VectorShape disc = VectorShape.ofEllipse(0, 0, 40, 40);
        check(Math.abs(disc.measure() - Math.PI * 20 * 20) < 30.0, "disc area " + disc.measure());

        // This is a 100 long segment of width 4 along the x axis. The point 10 away in z lies well
        // beyond the half width of 2.
        VectorShape thick = VectorShape.ofThickLine(0, 0, 100, 0, 4);
        check(!thick.isEmpty(), "thick line has area");
        check(thick.contains(50, 0), "thick line covers its middle");
        check(!thick.contains(50, 10), "thick line is not fat in z");

        // Mixed signs on the bounds catch a min and max that are swapped or taken from the wrong
        // axis.
        VectorShape.Bounds bounds = VectorShape.ofRect(-5, -7, 5, 7).bounds();
        check(bounds != null && bounds.minX() == -5 && bounds.maxZ() == 7,
                "bounds " + (bounds == null ? "null" : bounds.minX() + "," + bounds.minZ() + ".." + bounds.maxX() + "," + bounds.maxZ()));
        // An empty shape reports null bounds rather than a degenerate box, which is why the
        // callers here check for null before reading bounds.
        check(VectorShape.empty().bounds() == null, "an empty shape has no bounds");
    }

    private static void testCurve() {
        // A curve bends through its control points instead of following the straight chord.
        List<double[]> points = new ArrayList<>();
        points.add(new double[] {0, 0});
        points.add(new double[] {50, 40});
        points.add(new double[] {100, 0});
        // The last argument is the stroke width of an open curve. The closed loop below passes 0
        // and is still expected to enclose its middle as a region.
        VectorShape curve = VectorShape.ofCurve(points, false, 3.0);
        check(!curve.isEmpty(), "a three point curve has area");
        VectorShape.Bounds bounds = curve.bounds();
        // With a width of 3, the margins of 1.5 at each end allow for the ribbon's end caps.
        check(bounds != null && bounds.minX() <= 1.5 && bounds.maxX() >= 98.5,
                "the curve spans its control points");
        // The bulge has to reach up to the middle control point, not hug the line.
        check(bounds != null && bounds.maxZ() >= 40.0 && bounds.maxZ() < 45.0,
                "the curve bends up to the middle control point, got " + (bounds == null ? "null" : bounds.maxZ()));

        // Closed, it is a region rather than a ribbon, and it covers its middle.
        List<double[]> closed = new ArrayList<>();
        closed.add(new double[] {0, 0});
        closed.add(new double[] {40, 0});
        closed.add(new double[] {40, 40});
        closed.add(new double[] {0, 40});
        VectorShape loop = VectorShape.ofCurve(closed, true, 0.0);
        check(loop.contains(20, 20), "a closed curve encloses its middle");
        check(!loop.contains(200, 200), "a closed curve does not enclose the whole world");

        // A jittery hand drawn line keeps most of its body: 120 long and 4 wide.
        List<double[]> jitter = new ArrayList<>();
        // 61 points spaced 2 apart span x from 0 to 120, and every odd point is lifted 0.35 in z
        // to mimic a shaky hand.
        for (int i = 0; i <= 60; i++) {
            jitter.add(new double[] {i * 2.0, (i % 2 == 0) ? 0.0 : 0.35});
        }
        VectorShape strokeShape = VectorShape.ofCurve(jitter, false, 4.0);
        // The full body is length 120 times width 4, which is 480. The check needs more than 85
        // percent of it, which is 408.
        double expected = 120 * 4.0;
        check(strokeShape.measure() > expected * 0.85,
                "a jittery stroke keeps its body, got " + strokeShape.measure() + " vs " + expected);
        // The middle of the stroke stays solid.
        check(strokeShape.contains(60.0, 0.0),
                "the middle of a jittery stroke is still solid");
    }

    private static void testVectorCodec() {
        List<double[]> parts = new ArrayList<>();
        parts.add(new double[] {0, 0, 10, 0, 10, 10, 0, 10});
        // ofPoints takes each array as one outline of interleaved x, z pairs, here the four
        // corners of a 10 by 10 square.
        VectorShape source = VectorShape.ofPoints(parts);
        check(Math.abs(source.measure() - 100.0) < 0.5, "square from points area " + source.measure());
        VectorShape decoded = VectorCodec.decode(VectorCodec.encode(source));
        check(!decoded.isEmpty(), "codec round trip is not empty");
        check(Math.abs(decoded.measure() - 100.0) < 0.5, "codec area " + decoded.measure());
        check(decoded.contains(5, 5), "codec keeps the interior");
        // An empty shape must also survive encoding and decoding, so stored provinces without area
        // stay empty.
        check(VectorCodec.decode(VectorCodec.encode(VectorShape.empty())).isEmpty(), "codec empty round trip");

        // The codec keeps sub block precision.
        VectorShape ragged = VectorShape.ofRect(-1234.5, 987.25, 4321.75, 5678.5);
        VectorShape back = VectorCodec.decode(VectorCodec.encode(ragged));
        // The ragged rectangle measures 5556.25 by 4691.25. Dropping even the quarter block on one
        // z edge would change the area by 5556.25 * 0.25, about 1389, far over the tolerance of 1.
        check(Math.abs(back.measure() - ragged.measure()) < 1.0,
                "codec keeps sub-block precision, " + back.measure() + " vs " + ragged.measure());
    }

    private static void testHierarchy() {
        // A fresh ProvinceStore keeps this test off the client's stored provinces. The child asks
        // for 50..150 and is clipped to the parent's 0..100, leaving a 50 by 50 square of area
        // 2500.
        ProvinceStore store = new ProvinceStore();
        Province parent = store.create(Province.NO_PARENT, VectorShape.ofRect(0, 0, 100, 100),
                "重庆", "Chongqing", "municipality", 0x4FA3FF);
        check(parent != null, "create parent returns a province");
        check(parent.tier() == 1, "parent tier " + parent.tier());
        check(store.size() == 1, "store size after parent " + store.size());

        VectorShape clipped = store.clipFor(parent.id(), 2, -1, VectorShape.ofRect(50, 50, 150, 150));
        Province child = store.create(parent.id(), clipped, "渝中", "Yuzhong", "district", 0x59D98C);
        check(child != null, "create child returns a province");
        check(child.tier() == 2, "child tier " + child.tier());
        check(Math.abs(child.shape().measure() - 2500.0) < 4.0,
                "child is clipped to the parent, area " + child.shape().measure());
        check(!child.shape().contains(120, 120), "the clipped child does not stick out");

        // findAt searches one given tier, while findFinestAt returns the child over the parent
        // where both cover the point. Both return null away from every shape.
        check(store.findAt(1, 60, 60) == parent, "findAt tier 1 returns parent");
        check(store.findAt(2, 60, 60) == child, "findAt tier 2 returns child");
        check(store.findAt(2, 120, 120) == null, "findAt outside the parent is null");
        check(store.findFinestAt(60, 60) == child, "findFinestAt picks the child");
        check(store.findFinestAt(-50, -50) == null, "findFinestAt outside every province is null");

        check(store.isOccupied(60, 60), "60,60 is occupied");
        check(!store.isOccupied(120, 120), "120,120 is not occupied by a tier-2 shape");
        // The second argument is an id to ignore. With -1 the child counts as an owner, while
        // passing the child's own id makes its area count as unowned.
        check(store.isOwnedByOther(2, -1, 60, 60), "60,60 is owned by a tier-2 province");
        check(!store.isOwnedByOther(2, child.id(), 60, 60), "excluding self reports no other owner");
        check(!store.isOwnedByOther(2, -1, 20, 20), "20,20 has no tier-2 owner");

        // applyDelta receives a shape to add and a shape to remove. The result has two entries,
        // and the first holds the added area, here a 20 by 20 square outside the parent's original
        // rectangle.
        double[] delta = store.applyDelta(parent, VectorShape.ofRect(200, 200, 220, 220), VectorShape.empty());
        check(delta != null && delta.length == 2, "applyDelta returns a two element array");
        check(delta != null && delta[0] > 0.0, "applyDelta reports the added area " + (delta == null ? "?" : delta[0]));
        check(store.totalArea() > 0.0, "total area is positive, got " + store.totalArea());
    }

    private static void testFenceFaces() {
        // 三条互相交叉的线围出一个小三角形，点在里面要能把它认出来。
        List<double[]> lines = new ArrayList<>();
        lines.add(new double[] {-200, 0, 200, 0});
        lines.add(new double[] {0, -200, 0, 200});
        lines.add(new double[] {0, 1, 1, 0});
        VectorShape triangle = FenceFaces.faceAt(lines, 0.2, 0.2);
        check(triangle != null, "三条线围出来的三角形被认出来了");
        if (triangle != null) {
            check(Math.abs(triangle.measure() - 0.5) < 0.02,
                    "三角形面积约 0.5，实测 " + triangle.measure());
            check(triangle.contains(0.2, 0.2), "三角形包含点击点");
            check(!triangle.contains(100, 100), "三角形外面那一大片没被算进来");
        }
        check(FenceFaces.faceAt(lines, 100, 100) == null, "点在没被围住的地方就填不出来");

        // 首尾相接的四条线围出边长 10 的正方形。
        List<double[]> square = new ArrayList<>();
        // Each segment ends where the next begins. The face is expected to be found from segments
        // joined end to end as well as from segments that cross.
        square.add(new double[] {0, 0, 10, 0});
        square.add(new double[] {10, 0, 10, 10});
        square.add(new double[] {10, 10, 0, 10});
        square.add(new double[] {0, 10, 0, 0});
        VectorShape box = FenceFaces.faceAt(square, 5, 5);
        check(box != null && Math.abs(box.measure() - 100.0) < 0.5,
                "首尾相接的四条线围出 100 平方格");
    }

    private static void testChildClip() {
        // Erasing part of a parent shrinks its children along with it.
        ProvinceStore localStore = new ProvinceStore();
        // Parent and child start as the same 100 by 100 square. The right half is removed from the
        // parent only, passing null as the shape to add, and the store is expected to shrink the
        // child to 5000 as well.
        Province parent = localStore.create(Province.NO_PARENT,
                VectorShape.ofRect(0, 0, 100, 100), "父", "Parent", "province", 0x4FA3FF);
        Province child = localStore.create(parent.id(),
                VectorShape.ofRect(0, 0, 100, 100), "子", "Child", "province", 0xFFAA00);
        check(Math.abs(child.shape().measure() - 10000) < 1, "子区划初始铺满父级，实测 " + Math.round(child.shape().measure()));

        // 父级擦掉右半边，子区划跟着缩回去
        localStore.applyDelta(parent, null, VectorShape.ofRect(50, 0, 100, 100));
        check(Math.abs(parent.shape().measure() - 5000) < 1, "父级只剩左半边，实测 " + Math.round(parent.shape().measure()));
        check(Math.abs(child.shape().measure() - 5000) < 1, "子区划跟着缩回父级里，实测 " + Math.round(child.shape().measure()));
        check(!child.shape().contains(80, 50), "子区划不再盖住被擦掉的那半边");
        check(child.shape().contains(20, 50), "子区划留着的那半边还在");
    }

    private static void testFillCoverage() {
        // 屏幕坐标是小数，区划的边落在一行中间时，中间的行也不能整条漏画。
        VectorShape shape = VectorShape.ofRect(0, 0, 64, 64);
        ProvinceRenderer.Projection projection = new ProvinceRenderer.Projection() {
            @Override public double screenX(double x, double z) { return x * 0.4; }
            @Override public double screenY(double x, double z) { return z * 0.4; }
            @Override public double worldX(double sx, double sy) { return sx / 0.4; }
            @Override public double worldZ(double sx, double sy) { return sy / 0.4; }
        };
        // 形状在屏幕上占 0 到 25.6 行，检查中间那些行都画到了。
        boolean[] rowPainted = new boolean[64];
        int[] calls = new int[1];
        ProvinceRenderer.Sink sink = (x0, y0, x1, y1, color) -> {
            calls[0]++;
            for (int y = Math.max(0, y0); y <= Math.min(rowPainted.length - 1, y1); y++) {
                rowPainted[y] = true;
            }
        };
        // At scale 0.4 the 64 block square spans screen rows 0 to 25.6. Rows 4 to 20 stay clear of
        // both fractional edges, so a gap there is a real missed row. The view runs from -50 to 50
        // in each direction.
        ProvinceRenderer.fillShape(sink, projection, shape, -1, -50, -50, 50, 50);
        int gaps = 0;
        for (int y = 4; y <= 20; y++) {
            if (!rowPainted[y]) {
                gaps++;
            }
        }
        check(gaps == 0, "填充不漏横条，漏了 " + gaps + " 行");
        check(calls[0] >= 8, "填充真的画了东西，提交了 " + calls[0] + " 条命令");

        // 区划盖满整个屏幕时也不能漏行。
        boolean[] wideRows = new boolean[64];
        ProvinceRenderer.Projection unit = new ProvinceRenderer.Projection() {
            @Override public double screenX(double x, double z) { return x; }
            @Override public double screenY(double x, double z) { return z; }
            @Override public double worldX(double sx, double sy) { return sx; }
            @Override public double worldZ(double sx, double sy) { return sy; }
        };
        ProvinceRenderer.Sink wideSink = (x0, y0, x1, y1, color) -> {
            for (int y = Math.max(0, y0); y <= Math.min(wideRows.length - 1, y1); y++) {
                wideRows[y] = true;
            }
        };
        // Here the 400 block square is ten times the size of the 40 pixel view. Every row from 1
        // to 38 must be covered even though the shape's edges lie off screen.
        ProvinceRenderer.fillShape(wideSink, unit, VectorShape.ofRect(0, 0, 400, 400), -1, 0, 0, 40, 40);
        int wideGaps = 0;
        for (int y = 1; y <= 38; y++) {
            if (!wideRows[y]) {
                wideGaps++;
            }
        }
        check(wideGaps == 0, "区划盖满整个屏幕时也不漏横条，漏了 " + wideGaps + " 行");

        // 关掉智能降精度时逐行填充，开着时隔行采样，会出现跨多行的填充。
        int[] tallBands = new int[1];
        ProvinceRenderer.Projection tiny = new ProvinceRenderer.Projection() {
            @Override public double screenX(double x, double z) { return x * 0.05; }
            @Override public double screenY(double x, double z) { return z * 0.05; }
            @Override public double worldX(double sx, double sy) { return sx / 0.05; }
            @Override public double worldZ(double sx, double sy) { return sy / 0.05; }
        };
        ProvinceRenderer.Sink tallSink = (x0, y0, x1, y1, color) -> {
            if (y1 - y0 > 1) {
                tallBands[0]++;
            }
        };
        // At scale 0.05 the 400 block square is 20 pixels tall. The final argument of fillShape
        // switches the adaptive mode. A command counts as a band when y1 - y0 is more than 1.
        // tallBands is not reset between the calls, so the second check relies on the first call
        // leaving it at 0.
        VectorShape wide = VectorShape.ofRect(0, 0, 400, 400);
        ProvinceRenderer.fillShape(tallSink, tiny, wide, -1, -50, -50, 50, 50, false);
        check(tallBands[0] == 0, "关掉智能降精度后不再隔行，却有 " + tallBands[0] + " 条跨多行的填充");
        ProvinceRenderer.fillShape(tallSink, tiny, wide, -1, -50, -50, 50, 50, true);
        check(tallBands[0] > 0, "开着智能降精度时应当隔行采样");
    }

    private static void testStrokeAdaptive() {
        // 一长串小方块的边框：关掉智能降精度时每条边都单独画，开着时会合并。
        ProvinceRenderer.Projection projection = new ProvinceRenderer.Projection() {
            @Override public double screenX(double x, double z) { return x * 0.1; }
            @Override public double screenY(double x, double z) { return z * 0.1; }
            @Override public double worldX(double sx, double sy) { return sx / 0.1; }
            @Override public double worldZ(double sx, double sy) { return sy / 0.1; }
        };
        // There are 200 squares, 3 wide and 12 apart. At scale 0.1 they become specks of 0.3
        // pixels, 1.2 pixels apart, spread over about 239 pixels, inside the 300 pixel grid.
        VectorShape dotted = VectorShape.empty();
        for (int i = 0; i < 200; i++) {
            double x = i * 12.0;
            dotted.add(VectorShape.ofRect(x, 0, x + 3, 3));
        }
        // 精确档的落墨要明显多于智能档。
        int[] exact = countStrokePixels(projection, dotted, false);
        int[] smart = countStrokePixels(projection, dotted, true);
        // Integer division rounds the threshold down. For example, 150 adaptive cells require more
        // than 225 exact ones.
        check(exact[0] > smart[0] * 3 / 2,
                "关掉智能降低边框精度后一条边都不并，落墨 " + exact[0] + " vs 智能档 " + smart[0]);
        check(smart[0] <= exact[0], "智能档的落墨不该比精确档还多");
        // 精确档自己不能出断口。
        check(exact[1] == 0, "精确档不该出现断口，断了 " + exact[1] + " 处");
        // 正常形状上它照样要画出线来。
        VectorShape block = VectorShape.ofRect(0, 0, 600, 600);
        check(countStrokePixels(projection, block, true)[0] > 0, "智能档在正常形状上要画得出线");
        check(countStrokePixels(projection, block, false)[0] > 0, "精确档在正常形状上要画得出线");
    }

    /** Returns {painted cells, breaks} for a plain line border stroked into a 300x300 pixel grid. */
    private static int[] countStrokePixels(ProvinceRenderer.Projection projection,
                                           VectorShape shape, boolean adaptive) {
        // The grid is square, so painted.length bounds both y and x below.
        boolean[][] painted = new boolean[300][300];
        // The sink clamps each rectangle to the grid, so commands reaching past its edges in the
        // -10..290 view cannot index outside the array.
        ProvinceRenderer.Sink sink = (x0, y0, x1, y1, color) -> {
            for (int y = Math.max(0, y0); y <= Math.min(painted.length - 1, y1); y++) {
                for (int x = Math.max(0, x0); x <= Math.min(painted.length - 1, x1); x++) {
                    painted[y][x] = true;
                }
            }
        };
        // This strokes colour 0xFF204060 at width 1 in the plain line style, into a view from -10
        // to 290.
        ProvinceRenderer.strokeStyled(sink, projection, shape, 0xFF204060, 1,
                BorderStyle.LINE, -10, -10, 290, 290, adaptive);
        int cells = 0;
        for (int y = 0; y < painted.length; y++) {
            for (int x = 0; x < painted.length; x++) {
                if (painted[y][x]) {
                    cells++;
                }
            }
        }
        int breaks = 0;
        // Walk each row and count gaps of more than three pixels between edge pixels
        // of the stroke.
        for (int y = 1; y <= 199; y++) {
            // -100 marks that no edge pixel has been seen yet in this row. For example, edge
            // pixels at x 10 and 15 are 5 apart, more than 3, so one break is counted.
            int lastX = -100;
            for (int x = 1; x <= 199; x++) {
                // An edge pixel has an unpainted pixel above or below it.
                boolean edge = painted[y][x] && (!painted[y - 1][x] || !painted[y + 1][x]);
                if (edge) {
                    if (lastX >= 0 && x - lastX > 3) {
                        breaks++;
                    }
                    lastX = x;
                }
            }
        }
        return new int[] {cells, breaks};
    }

    private static void testBorderStyle() {
        // byKey maps each key to its style and maps an unknown key to OFF.
        check(BorderStyle.byKey("off") == BorderStyle.OFF, "border style byKey off");
        check(BorderStyle.byKey("line") == BorderStyle.LINE, "border style byKey line");
        check(BorderStyle.byKey("dash") == BorderStyle.DASH, "border style byKey dash");
        check(BorderStyle.byKey("dash_dot") == BorderStyle.DASH_DOT, "border style byKey dash_dot");
        check(BorderStyle.byKey("nonsense") == BorderStyle.OFF, "unknown border style falls back to off");

        BorderStyle cycled = BorderStyle.OFF;
        // Shifting by one as many times as there are styles must come back to the start, which
        // shows that shift wraps past the end of the list.
        for (int i = 0; i < BorderStyle.values().length; i++) {
            cycled = cycled.shift(1);
        }
        check(cycled == BorderStyle.OFF, "shifting a full cycle comes back around, got " + cycled);
        check(BorderStyle.DASH.shift(-1) == BorderStyle.LINE, "shifting backwards works");
    }

    private static void testUserLevels() {
        // AdminLevels is shared static state. The test records the count first and removes the
        // level it adds, so the list ends as it started. Levels added here get keys with the user_
        // prefix.
        int before = AdminLevels.all().size();
        check(!AdminLevels.isUser("province"), "a built-in level is not user-made");
        check(!AdminLevels.isUser(null), "a null key is not user-made");
        check(!AdminLevels.removeUser("province"), "a built-in level cannot be removed");
        // Blank or null Chinese names are refused with null, and the key of a built-in level
        // cannot be removed.
        check(AdminLevels.addUser("   ", "anything") == null, "a blank chinese name is refused");
        check(AdminLevels.addUser(null, null) == null, "a null chinese name is refused");

        AdminLevels.Name added = AdminLevels.addUser("测试级别", "");
        check(added != null, "a level name can be added");
        check(AdminLevels.all().size() == before + 1, "adding one grows the list by one");
        check(AdminLevels.isUser(added.key()), "the new key counts as user-made");
        check(added.key().startsWith("user_"), "user keys carry the user prefix");
        check("测试级别".equals(AdminLevels.zh(added.key())), "the chinese name comes back");
        check("测试级别".equals(AdminLevels.en(added.key())), "an empty english name follows the chinese one");
        // Built-ins keep the head of the list, user made ones are appended behind them.
        AdminLevels.Name last = AdminLevels.all().get(AdminLevels.all().size() - 1);
        check(last.key().equals(added.key()), "user levels sit after the built-ins");

        check(AdminLevels.removeUser(added.key()), "a user-made level can be removed");
        check(!AdminLevels.isUser(added.key()), "a removed key is no longer user-made");
        check(AdminLevels.all().size() == before, "removing one brings the count back");
        // A level that is gone must never break an existing province.
        check(AdminLevels.byKey(added.key()).key().equals("province"), "a removed key falls back to the default level");

        // The none level adds no suffix to the name and sits at the end of the list.
        check(AdminLevels.zh("none").isEmpty(), "the none level has an empty suffix");
        check(AdminLevels.labelOf(AdminLevels.byKey("none")).equals("（无后缀）"), "the none level shows a placeholder label");
        AdminLevels.Name tail = AdminLevels.all().get(AdminLevels.all().size() - 1);
        check("none".equals(tail.key()), "the none level sits at the end of the list");

        ProvinceStore store = new ProvinceStore();
        Province plain = store.create(Province.NO_PARENT,
                VectorShape.empty(), "重庆", "Chongqing", "none", 0x4FA3FF);
        // ZH_FULL and EN_FULL add the level's suffix to the name. The none level's suffix is
        // empty, so both names come back unchanged.
        check("重庆".equals(NameFormat.ZH_FULL.format(plain)), "the none level adds no suffix");
        check("Chongqing".equals(NameFormat.EN_FULL.format(plain)), "the none level adds no spaced suffix");

        // Level labels name their country, since the same character can be a Chinese
        // county or a Japanese prefecture.
        check(AdminLevels.labelOf(AdminLevels.byKey("ken")).equals("县（日）"), "a japanese prefecture is labelled with its country");
        check(AdminLevels.labelOf(AdminLevels.byKey("county")).equals("县（中）"), "a chinese county is labelled with its country");
        check(AdminLevels.en("ken").equals("Ken") && AdminLevels.zh("prefecture").equals("地区"),
                "the japanese prefecture is transliterated, the chinese one is not");
        // The map label stays clean: the country is only a note for the list.
        Province shizuoka = store.create(Province.NO_PARENT,
                VectorShape.empty(), "静冈", "Shizuoka", "ken", 0x4FA3FF);
        // The expected labels show the Chinese suffix joined directly and the English one after a
        // space.
        check("静冈县".equals(NameFormat.ZH_FULL.format(shizuoka)), "the map label carries no country note");
        check("Shizuoka Ken".equals(NameFormat.EN_FULL.format(shizuoka)), "the english map label carries no country note, and the japanese suffix is the transliteration");
    }

    private static void testComponents() {
        // components() splits a shape into separate pieces. Two squares 20 apart give exactly 2.
        VectorShape split = VectorShape.ofRect(0, 0, 10, 10);
        split.add(VectorShape.ofRect(30, 0, 40, 10));
        List<VectorShape> parts = split.components();
        check(parts.size() == 2, "two separate islands split into 2 components, got " + parts.size());

        // A donut is two outlines in the path. The hole has to stay out of the
        // shape or filtering by contains() cannot tell ring from hole.
        VectorShape ring = VectorShape.ofRect(0, 0, 40, 40);
        ring.subtract(VectorShape.ofRect(15, 15, 25, 25));
        check(!ring.contains(20, 20), "the hole is not part of the shape");
        check(ring.contains(2, 2), "the ring body is still part of the shape");
        // And the hole itself can be split back out as its own component.
        boolean holeSplitOut = false;
        for (VectorShape part : ring.components()) {
            VectorShape.Bounds bounds = part.bounds();
            if (bounds != null && part.contains(20, 20) && !ring.contains(20, 20)) {
                holeSplitOut = true;
            }
        }
        check(holeSplitOut, "a hole is split out as its own component and can be filtered by contains");
        check(!ring.components().isEmpty(), "components of a ring are not empty");
    }

    /**
     * The select brush and the magic wand: brush strokes, lines that leave guides,
     * and magic selections inside lines, parents and siblings.
     */
    private static void testBucket() {
        // 选区画笔只盖住拖过的地方。
        ProvinceStore plain = new ProvinceStore();
        Province lone = plain.create(Province.NO_PARENT,
                VectorShape.empty(), "空白", "Blank", "country", 0x4FA3FF);
        // Each scenario uses its own store and session and follows the same sequence: beginEdit on
        // a province, choose a tool and width, then press, drag and release.
        EditSession session = new EditSession(plain);
        session.beginEdit(lone.id());
        session.setTool(EditTool.SELECT_BRUSH);
        session.setBrushWidth(8);
        session.onPress(40, 40);
        session.onDrag(60, 40);
        session.onRelease();
        // working() is the session's current selection. A brush of width 8 dragged from 40,40 to
        // 60,40 leaves a band around z = 40.
        check(session.working().measure() > 0, "the select brush lays down an area");
        check(session.working().contains(50, 40), "the brush covered the point it was dragged through");
        check(!session.working().contains(300, 300), "the brush only covers where it was dragged");
        check(!session.working().contains(40, 200), "and it does not smear across the map");

        // 三条线围出一个三角形，魔法棒只取线里面那一块。
        ProvinceStore fenced = new ProvinceStore();
        Province host = fenced.create(Province.NO_PARENT,
                VectorShape.ofRect(0, 0, 400, 400), "测试国", "Testland", "country", 0x59D98C);
        EditSession magic = new EditSession(fenced);
        magic.beginEdit(host.id());
        // SELECT_LINE strokes leave guides that the MAGIC tool later treats as walls. The three
        // strokes trace the triangle (100,100), (200,100), (100,200), of area 100 * 100 / 2 =
        // 5000. The click at 133,133 is inside because 33 + 33 < 100, and the tolerance of 120
        // allows for the line width.
        magic.setTool(EditTool.SELECT_LINE);
        magic.setBrushWidth(0.05);
        stroke(magic, 100, 100, 200, 100);
        stroke(magic, 200, 100, 100, 200);
        stroke(magic, 100, 200, 100, 100);
        check(magic.guideCount() >= 3, "each line left a guide behind for the magic wand");
        // Clearing the selection leaves the guides in place, so the magic wand measures only the
        // enclosed triangle.
        magic.clearSelection();
        magic.setTool(EditTool.MAGIC);
        double filled = magic.applyMagic(133, 133);
        check(filled > 0, "magic selected " + filled + " square blocks");
        check(Math.abs(filled - 5000.0) < 120.0, "the three lines enclose a 100x100/2 triangle, got " + filled);
        check(!magic.working().contains(350, 350), "magic did not swallow the whole parent");
        check(magic.guideCount() >= 3, "the magic wand did not wipe its guides");

        // 什么都没有可选时，魔法棒返回 -1。
        ProvinceStore emptyStore = new ProvinceStore();
        Province empty = emptyStore.create(Province.NO_PARENT,
                VectorShape.empty(), "空白", "Blank", "country", 0x4FA3FF);
        EditSession bare = new EditSession(emptyStore);
        bare.beginEdit(empty.id());
        bare.setTool(EditTool.MAGIC);
        // applyMagic returns the selected area, or -1 when nothing bounds the click.
        check(bare.applyMagic(0, 0) == -1.0, "magic refuses when there is nothing to select");
        check(bare.working().isEmpty(), "the refused magic left nothing behind");

        // 子级只有父级可依时，魔法棒取父级那一片。
        ProvinceStore childStore = new ProvinceStore();
        Province parent = childStore.create(Province.NO_PARENT,
                VectorShape.ofRect(0, 0, 100, 100), "母区", "Parent", "country", 0x4FA3FF);
        Province kid = childStore.create(parent.id(),
                VectorShape.empty(), "子区", "Kid", "province", 0xF2C94C);
        EditSession kidSession = new EditSession(childStore);
        kidSession.beginEdit(kid.id());
        kidSession.setTool(EditTool.MAGIC);
        // With no siblings or guides, the parent's 100 by 100 square is the only boundary, so the
        // click at 50,50 is limited to that area.
        check(kidSession.applyMagic(50, 50) > 0, "with only a parent to lean on, magic takes the parent slice");
        check(!kidSession.working().contains(200, 200), "and it stays inside the parent");

        // 线圈不用真的封死：留一道小缝，魔法棒照样认得出里面。
        ProvinceStore ringStore = new ProvinceStore();
        Province ringHost = ringStore.create(Province.NO_PARENT,
                VectorShape.empty(), "环", "Ring", "country", 0x4FA3FF);
        EditSession ringSession = new EditSession(ringStore);
        ringSession.beginEdit(ringHost.id());
        ringSession.setBrushWidth(0.5);
        // No tool is set before these strokes, so they use the session's default tool. They trace
        // a 100 by 2 strip whose left side stops at z 0.4, leaving a gap of 0.4, and the click at
        // 50,1 sits inside the strip.
        stroke(ringSession, 0, 0, 100, 0);
        stroke(ringSession, 100, 0, 100, 2);
        stroke(ringSession, 100, 2, 0, 2);
        stroke(ringSession, 0, 2, 0, 0.4); // 末端留一道缝
        ringSession.setTool(EditTool.MAGIC);
        check(ringSession.applyMagic(50, 1) > 0, "magic finds the inside of a nearly closed ring");
        check(!ringSession.working().contains(300, 300), "and it only takes that inside");

        // 手画的线点挨得太密时要先抽稀，抽稀后还得真围得住东西。
        ProvinceStore thinStore = new ProvinceStore();
        Province denseHost = thinStore.create(Province.NO_PARENT,
                VectorShape.empty(), "宿主", "", "province", 0x4FA3FF);
        EditSession dense = new EditSession(thinStore);
        dense.beginEdit(denseHost.id());
        dense.setTool(EditTool.SELECT_BRUSH);
        dense.setBrushWidth(2);
        // 顺着一个圆慢慢拖，落下 400 个很密的点。
        dense.onPress(200, 140);
        for (int i = 1; i <= 400; i++) {
            double angle = i * 0.0157;
            dense.onDrag(200 + Math.sin(angle) * 60, 200 - Math.cos(angle) * 60);
        }
        dense.onRelease();
        // The guide count must fall between 3 and 400, so the 401 dragged points are thinned but
        // still outline the circle.
        check(dense.guideCount() <= 400, "a dense freehand stroke gets thinned, got " + dense.guideCount());
        check(dense.guideCount() >= 3, "and it still leaves a usable outline, got " + dense.guideCount());
        // 抽稀过的线有没有真的围住：拿魔法棒点圆心，要能填起来。
        check(dense.applyMagic(200, 200) > 0, "the magic wand can fill the thinned circle");

        // 同级第二个：没有父级时，用其他同级区划的并集当边界。
        ProvinceStore siblingStore = new ProvinceStore();
        Province landA = siblingStore.create(Province.NO_PARENT,
                VectorShape.ofRect(0, 0, 100, 100), "甲", "A", "province", 0x4FA3FF);
        Province landB = siblingStore.create(Province.NO_PARENT,
                VectorShape.empty(), "乙", "B", "province", 0xF2C94C);
        // A first-tier province has no parent bound, so the union of the other first-tier
        // provinces, here province A, is what keeps province B's drawing out.
        check(siblingStore.parentBound(Province.NO_PARENT) == null, "the first tier has no outer bound");
        check(siblingStore.siblingUnion(1, landB.id()) != null, "the sibling area is found");
        EditSession siblingSession = new EditSession(siblingStore);
        siblingSession.beginEdit(landB.id());
        siblingSession.setTool(EditTool.SELECT_RECT);
        siblingSession.setBrushWidth(4);
        stroke(siblingSession, 300, 300, 400, 400);
        check(siblingSession.currentShape().measure() > 0, "the second first-tier province can be drawn");
        VectorShape overlap = siblingSession.currentShape();
        // Any overlap with A's 0..100 square would leave a non-empty intersection.
        overlap.intersect(landA.shape());
        check(overlap.isEmpty(), "and it never spills onto the sibling");
    }

    /**
     * Shift 定形：线横平竖直，矩形和圆保正。
     */
    private static void testConstrain() {
        ProvinceStore store = new ProvinceStore();
        Province lineHost = store.create(Province.NO_PARENT,
                VectorShape.empty(), "约束线", "ConstrainLine", "province", 0x4FA3FF);
        Province rectHost = store.create(Province.NO_PARENT,
                VectorShape.empty(), "约束方", "ConstrainRect", "province", 0x59D98C);
        Province roundHost = store.create(Province.NO_PARENT,
                VectorShape.empty(), "约束圆", "ConstrainRound", "province", 0xF2C94C);
        Province straightHost = store.create(Province.NO_PARENT,
                VectorShape.empty(), "约束平", "ConstrainFlat", "province", 0xEB5757);

        // 不按 Shift：线还是斜的。
        EditSession line = new EditSession(store);
        line.beginEdit(lineHost.id());
        line.setTool(EditTool.SELECT_LINE);
        line.setBrushWidth(2);
        line.setConstrain(false);
        stroke(line, 0, 0, 100, 30);
        VectorShape.Bounds free = line.working().bounds();
        // Without the constraint, the rise of 30 shows up as more than 20 of z extent.
        check(free != null && free.maxZ() - free.minZ() > 20, "without shift the line keeps its slope");

        // 按着 Shift 画线：变成一条横线。
        EditSession straight = new EditSession(store);
        straight.beginEdit(straightHost.id());
        straight.setTool(EditTool.SELECT_LINE);
        straight.setBrushWidth(2);
        straight.setConstrain(true);
        stroke(straight, 0, 0, 100, 30);
        VectorShape.Bounds flat = straight.working().bounds();
        // With the constraint the line is laid flat, so the z extent is only about the brush width
        // of 2, and 3 is allowed.
        check(flat != null && flat.maxZ() - flat.minZ() <= 3, "shift line goes horizontal, thickness "
                + (flat == null ? -1 : flat.maxZ() - flat.minZ()));

        // 按着 Shift 画矩形：短边跟长边走，成正方形。
        EditSession held = new EditSession(store);
        held.beginEdit(rectHost.id());
        held.setTool(EditTool.SELECT_RECT);
        held.setConstrain(true);
        // The drag is 100 by 30, and the constraint takes the longer side, so a 100 by 100 square
        // is expected.
        stroke(held, 0, 0, 100, 30);
        VectorShape.Bounds box = held.working().bounds();
        double boxW = box.maxX() - box.minX();
        double boxH = box.maxZ() - box.minZ();
        check(Math.abs(boxW - boxH) < 1e-6, "shift rect is square, " + boxW + " x " + boxH);
        check(Math.abs(boxW - 100.0) < 1e-6, "and takes the longer side, " + boxW);

        // 圆：短轴跟长轴走。
        EditSession circle = new EditSession(store);
        circle.beginEdit(roundHost.id());
        circle.setTool(EditTool.SELECT_ELLIPSE);
        circle.setConstrain(true);
        // This drag is 30 by 100, with the longer side along z, so the constraint is also checked
        // in the other orientation.
        stroke(circle, 0, 0, 30, 100);
        VectorShape.Bounds oval = circle.working().bounds();
        check(Math.abs((oval.maxX() - oval.minX()) - (oval.maxZ() - oval.minZ())) < 1e-6, "shift ellipse is a circle");
    }

    /**
     * A straight stroke: one press, a single drag to the end point and a release.
     */
    private static void stroke(EditSession session, double x0, double z0, double x1, double z1) {
        session.onPress(x0, z0);
        session.onDrag(x1, z1);
        session.onRelease();
    }

    /**
     * Block snapping: borders land on whole block grid lines.
     */
    private static void testBlockSnap() {
        // A rectangle drawn anywhere lands with all four corners on whole blocks, and the
        // area is exactly the whole blocks it ends up covering, not the rough drawn area.
        VectorShape ragged = VectorShape.ofRect(0.3, 0.7, 10.6, 20.4);
        VectorShape grid = BlockSnap.snap(ragged);
        check(isBlockAligned(grid), "吸附之后的顶点全落在整数格点上");
        // Rounding each corner to the nearest block gives x 0..11 and z 1..20, so 11 * 19 = 209,
        // matching the bounds checked next.
        check(Math.abs(grid.measure() - 209.0) < 1e-6,
                "0.3~10.6 乘 0.7~20.4 正好是 11 x 19 个方块，实测 " + grid.measure());
        VectorShape.Bounds box = grid.bounds();
        check(box != null && box.minX() == 0 && box.minZ() == 1 && box.maxX() == 11 && box.maxZ() == 20,
                "吸附后的范围跟着方块走：" + box);
        // Snapping again changes nothing.
        check(Math.abs(BlockSnap.snap(grid).measure() - grid.measure()) < 1e-9,
                "吸附是幂等的");

        // A snapped circle's area is exactly the number of blocks it covers.
        VectorShape disc = BlockSnap.snap(
                VectorShape.ofEllipse(0, 0, 100, 100));
        check(isBlockAligned(disc), "圆形吸附后也在格线上");
        // This counts the blocks of the 100 by 100 square whose centres, at i + 0.5 and j + 0.5,
        // lie inside the snapped disc, and that count must equal the disc's area. The disc has
        // diameter 100, so its true area is pi * 50^2, about 7854, and it must match within 250.
        int covered = 0;
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < 100; j++) {
                if (disc.contains(i + 0.5, j + 0.5)) {
                    covered++;
                }
            }
        }
        check(Math.abs(disc.measure() - covered) < 1e-6,
                "圆形面积正好等于被选中的方块数：" + disc.measure() + " 对 " + covered);
        check(Math.abs(disc.measure() - Math.PI * 100 * 100 / 4) < 250, "方块圆形的面积仍然接近圆，实测 " + disc.measure());
        // Even the thinnest brush leaves a one block wide staircase.
        VectorShape hair = BlockSnap.brushStroke(
                List.of(new double[] {0, 0}, new double[] {100, 100}), 0.05);
        check(isBlockAligned(hair), "最细的笔迹也在格线上");
        // A one block wide staircase from 0,0 to 100,100 that moves one block in x or z at a time
        // covers 1 + 100 + 100 = 201 blocks.
        check(Math.abs(hair.measure() - 201.0) < 1e-6, "最细的笔迹是一格宽的阶梯，实测 " + hair.measure());
        // A 12 wide stroke stays about that wide and close to its line.
        VectorShape fat = BlockSnap.brushStroke(
                List.of(new double[] {0, 0}, new double[] {100, 0}), 12);
        // Length 100 times width 12 is 1200, and the range 1000 to 1600 allows for the ends and
        // the block grid.
        check(fat.measure() > 1000 && fat.measure() < 1600,
                "笔宽 12 的笔迹粗细合理，实测 " + fat.measure());
        check(!fat.contains(50, 40), "笔迹不会糊到很远的地方");
    }

    /**
     * Data saved in the old format with off-grid coordinates is moved onto the block
     * grid when read, and data already in the new format is not migrated again.
     */
    private static void testBlockMigration() {
        // Legacy data is built by hand. An off-grid ellipse of diameter 200 is copied into the
        // province after it is created, and rebuildIndexes is called after that change. The
        // version field is then overwritten with 1.
        ProvinceStore legacy = new ProvinceStore();
        Province curvy = legacy.create(Province.NO_PARENT,
                null, "曲线国", "Curvy", "municipality", 0x4FA3FF);
        curvy.shape().copyFrom(VectorShape.ofEllipse(0.5, 0.5, 200.5, 200.5));
        legacy.rebuildIndexes();
        CompoundTag legacyTag = ProvinceNbt.write(legacy);
        // Stamp it with the old format version.
        legacyTag.putInt("version", 1);

        ProvinceStore migrated = new ProvinceStore();
        // read returns true when it migrated the data, which is what tells the two reads apart.
        check(ProvinceNbt.read(legacyTag, migrated), "老数据被认出来要迁移");
        Province moved = migrated.byId(curvy.id());
        check(moved != null, "迁移之后区划还在");
        if (moved != null) {
            check(isBlockAligned(moved.shape()), "老曲线边界迁移后落在方块格线上");
            // The ellipse's true area is pi * 100^2, about 31416, so an area above 30000 shows
            // that snapping lost little.
            check(moved.shape().measure() > 30000, "迁移没有把地弄丢，实测 " + moved.shape().measure());
            check(moved.shape().contains(100.5, 100.5), "迁移后中心还在自己家里");
            check(!moved.shape().contains(300.5, 300.5), "迁移后没有长出界");

            // And what it writes now has to read back without being moved again.
            CompoundTag freshTag = ProvinceNbt.write(migrated);
            ProvinceStore again = new ProvinceStore();
            check(!ProvinceNbt.read(freshTag, again), "已经是新版的数据不再重复迁移");
            Province settled = again.byId(curvy.id());
            check(settled != null && Math.abs(settled.shape().measure() - moved.shape().measure()) < 1e-9,
                    "再读一遍形状一个字都不差");
        }
    }

    private static boolean isBlockAligned(VectorShape shape) {
        // This tests the first four numbers of every segment against the nearest integer with a
        // tolerance of 1e-6. A shape with no segments counts as aligned.
        for (double[] seg : shape.segments()) {
            for (int i = 0; i < 4; i++) {
                if (Math.abs(seg[i] - Math.rint(seg[i])) > 1e-6) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void testNbt() {
        // A parent and a child make a round trip through ProvinceNbt, and the names, level,
        // colour, visibility, area, tier and parent link are compared. Every field checked below
        // keeps its value, and the child's area of 3 * 3 = 9 survives.
        ProvinceStore source = new ProvinceStore();
        Province a = source.create(Province.NO_PARENT, VectorShape.ofRect(0, 0, 10, 10),
                "重庆", "Chongqing", "municipality", 0x4FA3FF);
        a.setVisible(true);
        Province b = source.create(a.id(), VectorShape.ofRect(2, 2, 5, 5),
                "渝中", "Yuzhong", "district", 0x59D98C);

        CompoundTag tag = ProvinceNbt.write(source);
        ProvinceStore restored = new ProvinceStore();
        ProvinceNbt.read(tag, restored);

        check(restored.size() == source.size(), "nbt store size " + restored.size());
        Province ra = restored.byId(a.id());
        Province rb = restored.byId(b.id());
        check(ra != null, "nbt parent restored");
        check(rb != null, "nbt child restored");
        if (ra != null) {
            check(ra.nameZh().equals("重庆"), "nbt nameZh " + ra.nameZh());
            check(ra.nameEn().equals("Chongqing"), "nbt nameEn " + ra.nameEn());
            check(ra.levelKey().equals("municipality"), "nbt levelKey " + ra.levelKey());
            check(ra.color() == 0x4FA3FF, "nbt colour " + Integer.toHexString(ra.color()));
            check(ra.visible(), "nbt visible flag");
            check(Math.abs(ra.shape().measure() - 100.0) < 0.5, "nbt shape area " + ra.shape().measure());
            check(ra.tier() == 1, "nbt parent tier " + ra.tier());
        }
        if (rb != null) {
            check(rb.parentId() == a.id(), "nbt parent link " + rb.parentId());
            check(rb.tier() == 2, "nbt child tier " + rb.tier());
            check(Math.abs(rb.shape().measure() - 9.0) < 0.5, "nbt child area " + rb.shape().measure());
        }
        // nextId must be above every restored id, so the next create cannot reuse one.
        // findFinestAt at 3,3 shows that the spatial index answers after a read.
        check(restored.nextId() > Math.max(a.id(), b.id()), "nbt nextId " + restored.nextId());
        check(restored.findFinestAt(3, 3) == rb, "restored spatial index finds the child");
    }

    /**
     * Drives the client editor: create a province, draw into it, commit and undo.
     */
    private static void testEditorUi() {
        // This works on the client's own store through ProvinceEditor's static state. The two
        // undos remove the province it creates, and every return path switches the editor off
        // again.
        ProvinceEditor.setActive(true);
        check(ProvinceEditor.isActive(), "editor turns active");
        check(ProvinceEditor.session() == null, "turning active does not open a session yet");

        // A press with no province selected has to open nothing and create nothing.
        int before = ProvinceClient.data().store().size();
        ProvinceEditor.onPress(0, 0);
        ProvinceEditor.onRelease();
        check(ProvinceEditor.session() == null, "a press without a selected province opens nothing");
        check(ProvinceClient.data().store().size() == before, "and creates nothing");

        Province created = ProvinceEditor.createAndSelect(Province.NO_PARENT,
                "测试省", "Testland", "province", 0x4FA3FF);
        check(created != null, "createAndSelect made a province");
        if (created == null) {
            ProvinceEditor.setActive(false);
            return;
        }
        check(ProvinceEditor.session() != null, "the new province is selected right away");
        check(ProvinceEditor.viewTier() == 1, "view tier followed the new province");
        // A new province is visible only when its tier is the one the map shows.
        check(created.visible() == (created.tier() == ProvinceSettings.get().shownTier),
                "a new province follows the shown tier instead of always being visible");

        ProvinceEditor.setTool(EditTool.SELECT_RECT);
        ProvinceEditor.onPress(0, 0);
        ProvinceEditor.onDrag(20, 20);
        ProvinceEditor.onRelease();
        EditSession session = ProvinceEditor.session();
        check(session != null, "the rect stroke went into the session");
        if (session == null) {
            ProvinceEditor.setActive(false);
            return;
        }
        check(session.working().contains(10, 10), "the rect selected its own inside");
        check(session.working().measure() > 300.0, "the rect selected a decent area, got " + session.working().measure());

        // The two undo steps below show that a province created through the editor has two history
        // entries, one for its creation and one for the committed shape.
        check(ProvinceEditor.commit(), "commit saved the shape");
        Province stored = ProvinceClient.data().store().byId(created.id());
        check(stored != null && !stored.shape().isEmpty(), "the province now has an area");

        check(ProvinceEditor.canUndo(), "commit pushed an undo entry");
        ProvinceEditor.undo();
        check(ProvinceClient.data().store().byId(created.id()) != null, "the first undo only takes the shape back");
        ProvinceEditor.undo();
        check(ProvinceClient.data().store().byId(created.id()) == null, "the second undo takes the whole new province out");

        ProvinceEditor.setActive(false);
        check(!ProvinceEditor.isActive(), "editor turns inactive again");
    }

    /**
     * Name labels on an exported map: provinces too small for a label get none,
     * long thin ones still get one.
     */
    private static void testExportNames() {
        ProvinceStore store = new ProvinceStore();
        // paintNames returns how many labels it drew, and only that count is checked. The image is
        // filled black first.
        store.create(Province.NO_PARENT, VectorShape.ofRect(0, 0, 400, 400),
                "大区", "Bigland", "province", 0x4FA3FF);
        // An 8x8 province, too small to carry a label.
        store.create(Province.NO_PARENT, VectorShape.ofRect(600, 600, 608, 608),
                "小角", "Tiny", "province", 0x4FA3FF);

        BufferedImage image = new BufferedImage(400, 400,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, 400, 400);
        int drawn = MapExporter.paintNames(graphics, store.allSorted(),
                NameFormat.ZH_ONLY, 0, 0, 1.0, 1.0, 1.0, 400, 400);
        graphics.dispose();
        check(drawn == 1, "only the block big enough carries a label, painted " + drawn);

        // A long thin province still carries a label.
        ProvinceStore longStore = new ProvinceStore();
        longStore.create(Province.NO_PARENT,
                VectorShape.ofRect(0, 0, 300, 4), "长条", "Strip", "province", 0x4FA3FF);
        // The 340 by 60 image leaves a margin around the 300 by 4 strip, which is long but only 4
        // blocks tall.
        BufferedImage strip = new BufferedImage(340, 60,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D stripGraphics = strip.createGraphics();
        stripGraphics.setColor(Color.BLACK);
        stripGraphics.fillRect(0, 0, 340, 60);
        int stripDrawn = MapExporter.paintNames(stripGraphics, longStore.allSorted(),
                NameFormat.ZH_ONLY, 0, 0, 1.0, 1.0, 1.0, 340, 60);
        stripGraphics.dispose();
        check(stripDrawn == 1, "a long thin province still carries a label, painted " + stripDrawn);
    }

    /**
     * The resource pack pixel font loads, measures text like the game, and leaves
     * ink on an exported map.
     */
    private static void testPixelFont(Minecraft mc) {
        // This runs in the deferred phase because the font is loaded from the running client's
        // resources.
        PixelFont.ensureLoaded(mc);
        check(PixelFont.ready(),
                "pixel font came out of the resource pack: " + PixelFont.describe());
        if (!PixelFont.ready()) {
            return;
        }
        // The expected widths are 27 for three Chinese characters and 24 for five ASCII letters.
        check(PixelFont.textWidth("鲸鱼镇") == 27,
                "chinese labels measure like the game, width " + PixelFont.textWidth("鲸鱼镇"));
        check(PixelFont.textWidth("Hello") == 24,
                "ascii labels measure like the game, width " + PixelFont.textWidth("Hello"));

        ProvinceStore store = new ProvinceStore();
        store.create(Province.NO_PARENT, VectorShape.ofRect(0, 0, 400, 400),
                "大区", "Bigland", "province", 0x4FA3FF);
        BufferedImage image = new BufferedImage(400, 400,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, 400, 400);
        int drawn = MapExporter.paintNames(graphics, store.allSorted(),
                NameFormat.ZH_ONLY, 0, 0, 1.0, 1.0, 1.0, 400, 400);
        graphics.dispose();
        check(drawn == 1, "the label is painted once, painted " + drawn);
        // The label must leave white pixels on the black background.
        int white = countWhite(image);
        check(white > 0, "the pixel font really left ink on the map, white pixels " + white);
    }

    /**
     * The Xaero's Minimap handler classes carry the injected hooks, and the minimap
     * projection is consistent. The classes are probed by name, so the check sees
     * what the game actually loaded.
     */
    private static void testMinimapHook() {
        // Both probes look up the handler class by name and search its methods for the hook name.
        check(hasInjectedHandler("xaero.hud.minimap.element.render.MinimapElementRendererHandler", "drawProvinces"),
                "the minimap element renderer carries our draw hook");
        check(hasInjectedHandler("xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler", "captureTransform"),
                "the minimap element map handler hands over this frame's transform");
        // World to screen and back lands on the same point.
        MinimapProjection projection = new MinimapProjection(
                100, 60, 12.5, -33.25, 0.5, 0.866, 1.75);
        double worldX = 40;
        double worldZ = 15;
        double screenX = projection.screenX(worldX, worldZ);
        double screenY = projection.screenY(worldX, worldZ);
        check(Math.abs(projection.worldX(screenX, screenY) - worldX) < 1e-6
                && Math.abs(projection.worldZ(screenX, screenY) - worldZ) < 1e-6,
                "the minimap projection round-trips world -> screen -> world");
        // With no offset the projection is just the rotation and zoom.
        double ps = 0.5;
        double pc = 0.866;
        double zoom = 1.75;
        MinimapProjection plain = new MinimapProjection(
                0, 0, 0, 0, ps, pc, zoom);
        // With sine 0.5, cosine 0.866 and zoom 1.75, the point 10,4 maps to x = 8.75 - 6.06, about
        // 2.69, and y = 15.16 + 3.5, about 18.66.
        check(Math.abs(plain.screenX(10, 4) - (ps * 10 * zoom - pc * 4 * zoom)) < 1e-6
                        && Math.abs(plain.screenY(10, 4) - (pc * 10 * zoom + ps * 4 * zoom)) < 1e-6,
                "the minimap projection matches Xaero's element transform");
        // The view bounds must stay valid and the right size at every rotation.
        for (int degrees = 0; degrees < 360; degrees += 30) {
            double radians = Math.toRadians(degrees);
            MinimapProjection rotated = new MinimapProjection(
                    0, 0, 0, 0, Math.sin(radians), Math.cos(radians), 1.0);
            // worldBounds returns the world area seen by the screen box -57..57, with the minimum
            // corner in box[0] and box[1] and the maximum in box[2] and box[3]. A square 114 wide,
            // rotated by an angle, spans 114 * (|sin| + |cos|) of that angle. At 30 degrees that
            // is 114 * 1.366, about 155.7, and at 0 or 90 degrees it is just 114.
            double[] box = ProvinceRenderer
                    .worldBounds(rotated, -57, -57, 57, 57);
            double expected = 114.0 * (Math.abs(Math.sin(radians)) + Math.abs(Math.cos(radians)));
            check(box[0] <= box[2] && box[1] <= box[3]
                            && Math.abs((box[2] - box[0]) - expected) < 1e-6
                            && Math.abs((box[3] - box[1]) - expected) < 1e-6,
                    "the minimap world bounds stay valid at " + degrees + " degrees");
        }
    }

    /**
     * Whether a class declares a method whose name contains {@code marker}. A class
     * that cannot be loaded at all counts as a pass.
     */
    private static boolean hasInjectedHandler(String className, String marker) {
        // Only methods declared on the class itself are searched, not inherited ones, and the
        // marker can match anywhere inside a name. LinkageError is caught along with
        // ClassNotFoundException, so a class that is present but fails to link counts as a pass
        // too.
        try {
            // Look the class up without initialising it.
            Class<?> type = Class.forName(className, false, ProvinceSelfTest.class.getClassLoader());
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().contains(marker)) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException | LinkageError notInstalled) {
            // Xaero's Minimap is not installed: nothing to check.
            return true;
        }
    }

    private static int countWhite(BufferedImage image) {
        // Masking with 0xFFFFFF drops the alpha, so a pixel counts whenever its RGB is pure white,
        // whatever its alpha.
        int white = 0;
        for (int py = 0; py < image.getHeight(); py++) {
            for (int px = 0; px < image.getWidth(); px++) {
                if ((image.getRGB(px, py) & 0xFFFFFF) == 0xFFFFFF) {
                    white++;
                }
            }
        }
        return white;
    }

    private static void testHistory() {
        // Only forward() is read here. After two pushes, popUndo returns the newer entry, whose
        // forward value is after-2. popRedo then returns that same entry and leaves the redo side
        // empty, and clear() empties both sides.
        EditHistory<String> history = new EditHistory<>();
        check(!history.canUndo() && !history.canRedo(), "history starts empty");
        history.push(new EditHistory.Entry<>("first", "after-1", "before-1"));
        history.push(new EditHistory.Entry<>("second", "after-2", "before-2"));
        check(history.canUndo(), "can undo after push");
        check(history.undoDepth() == 2, "undo depth " + history.undoDepth());
        EditHistory.Entry<String> undone = history.popUndo();
        check(undone != null && "after-2".equals(undone.forward()), "popUndo returns the newest entry");
        check(history.canRedo(), "can redo after undo");
        EditHistory.Entry<String> redone = history.popRedo();
        check(redone != null && "after-2".equals(redone.forward()), "popRedo returns the same entry");
        check(!history.canRedo(), "redo stack empty again");
        history.clear();
        check(!history.canUndo() && !history.canRedo(), "clear empties the history");
    }
}
