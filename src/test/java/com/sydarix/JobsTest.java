/*
 * Drives the mod end to end. Each test makes a fresh game folder through Launch and seeds it with
 * settings, level and province NBT. It then runs a command script in a separate JVM and checks
 * three results: the echoed console output, the screenshots, and the NBT files written back. The
 * pixel checks share one layout: a screenshot pixel is twice a GUI coordinate, and at map zoom 2
 * one GUI pixel is one block, with the map centre at GUI (320, 180). Expected colours come from
 * Launch.blend and are compared with Launch.near.
 */
package com.sydarix;

import static com.sydarix.Launch.blend;
import static com.sydarix.Launch.near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydarix.core.Province;
import com.sydarix.core.ProvinceStore;
import com.sydarix.core.VectorShape;

import java.awt.image.BufferedImage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

/** One test a job of ../shared/JOBS.md, each started through the launcher as a player starts it. */
class JobsTest {
    /** GuiMap's background, and the world map's pixels at GUI scale 2. */
    private static final int MAP_BG = 0x14181E;
    /** Joins a world, opens the world map, presses P and opens the tree from the editor panel. */
    private static final String OPEN_TREE = "world W\ntick\nmap 0 0 2\nkey P\nclick 90 160\n";

    /**
     * Builds a store holding one top-level province (parent -1) over the square from (0, 0) to
     * (size, size), with an empty English name; tests either write it straight to a save file or
     * add more provinces to it first.
     */
    private static ProvinceStore oneProvince(String zh, String level, int color, double size) {
        ProvinceStore store = new ProvinceStore();
        store.create(-1, VectorShape.ofRect(0, 0, size, size), zh, "", level, color);
        return store;
    }

    @Test
    void modStartLoadsLevelsAndSettingsRegistersKeysAndAppliesTheMixins() throws Exception {
        // The script puts the player at (10, 10), inside the 64-block square, so the HUD title can
        // appear during the two ticks.
        Launch game = new Launch("start");
        // titleEnabled is written on, so the title line checked below can only come from these
        // loaded settings.
        game.write("config/mc-province/settings.nbt", tag -> tag.putBoolean("titleEnabled", true));
        // Adds one user-defined level, key user_1, which the province below uses; the expected
        // title 临安府城 is the province name followed by this level's Chinese word, which proves
        // levels.nbt was read.
        game.write("config/mc-province/levels.nbt", tag -> {
            CompoundTag level = new CompoundTag();
            level.putString("key", "user_1");
            level.putString("zh", "府城");
            level.putString("en", "Fucheng");
            ListTag list = new ListTag();
            list.add(level);
            tag.put("levels", list);
        });
        game.write("saves/W/province/minecraft_overworld.nbt", oneProvince("临安", "user_1", 0xB02E26, 64));
        // The -D option goes to the child JVM; verbose mixin debugging makes each applied mixin
        // print a Mixing line, which the loop below looks for.
        game.run("world W\nplayer 10 10\ntick 2\nmap 0 0 2\nkey P\nshot map.png\nquit\n", "-Dmixin.debug.verbose=true");

        // Each of the four mixins must be reported as applied from mc-province.mixins.json; the
        // mixin's name is the failure message.
        for (String mixin : new String[] {"GuiMapMixin", "MouseInputMixin", "MinimapElementMapRendererHandlerMixin", "MinimapElementRendererHandlerMixin"}) {
            assertTrue(game.output.contains("Mixing " + mixin + " from mc-province.mixins.json"), mixin);
        }
        // The host prints each registered key mapping with its default key; P must open the editor
        // and R toggle the province layer.
        assertTrue(game.output.contains("[host] key key.mc-province.open_editor = P in mc-province:main"));
        assertTrue(game.output.contains("[host] key key.mc-province.toggle_provinces = R in mc-province:main"));
        // The tick handler shows the title, on by the loaded settings, with the loaded level name.
        assertTrue(game.output.contains("[hud] title: 临安府城"), game.output);
        // P on the world map opened the editor panel.
        assertTrue(near(blend(MAP_BG, 0x101016, 0xC8), game.image("map.png").getRGB(12, 200)));
    }

    @Test
    void worldMapShowsFillOnceBorderAndLegendAndRTogglesTheLayer() throws Exception {
        Launch game = new Launch("worldmap");
        // Names, serial marks, a width-2 line border and the legend corner are all switched on, so
        // one screenshot checks fill, border and legend together; worldMapEnabled starts true, the
        // state R then turns off.
        game.write("config/mc-province/settings.nbt", tag -> {
            tag.putBoolean("worldMapEnabled", true);
            tag.putBoolean("showNames", true);
            tag.putBoolean("serialMarks", true);
            tag.putString("serialCorner", "TOP_LEFT");
            tag.putString("borderStyle", "line");
            tag.putInt("borderWidth", 2);
        });
        ProvinceStore store = oneProvince("红", "province", 0xB02E26, 64);
        // A 4 by 4 province at (100, 0) with a long name is too small for its label, which forces
        // a serial mark and so the legend.
        store.create(-1, VectorShape.ofRect(100, 0, 104, 4), "一个很长很长的名字", "", "province", 0x3C44AA);
        game.write("saves/W/province/minecraft_overworld.nbt", store);
        // map 32 32 2 centres the map on block (32, 32); screenshot pixel (590, 410) is GUI (295,
        // 205), block (32 - 25, 32 + 25) = (7, 57), and pixel (577, 360) is GUI x 288.5, block x
        // 0.5, on the province's west edge.
        game.run("world W\ntick\nmap 32 32 2\ntick\nshot on.png\nkey R\ntick\nshot off.png\nquit\n");

        BufferedImage on = game.image("on.png");
        // Block (7, 57) is inside, off the name and the border: the fill is laid once at 50 %.
        assertTrue(near(blend(MAP_BG, 0xB02E26, 128), on.getRGB(590, 410)), Integer.toHexString(on.getRGB(590, 410)));
        // The border of width 2 is opaque.
        assertTrue(near(0xB02E26, on.getRGB(577, 360)));
        // The small province's name does not fit, so it gets a serial mark and the legend sits top left.
        assertTrue(near(blend(MAP_BG, 0x101016, 0xC0), on.getRGB(12, 12)));
        // After R the same pixel is the bare map background, so the layer is off entirely, not
        // merely dimmed.
        assertTrue(near(MAP_BG, game.image("off.png").getRGB(590, 410)));
        // The default of true means this passes only if the toggle was saved as false.
        assertFalse(game.nbt("config/mc-province/settings.nbt").getBooleanOr("worldMapEnabled", true));
    }

    @Test
    void editorDrawsARectangleAndSavesItIntoTheNewProvince() throws Exception {
        Launch game = new Launch("editor");
        // The script adds a province from the tree and confirms it. It draws a rectangle by
        // pressing at GUI (300, 150) and releasing at (400, 250), with a tick between move and
        // release. It then leaves with Escape twice.
        game.run(OPEN_TREE + """
                click 350 82
                key ENTER
                key ENTER
                click 90 70
                click 50 34
                press 300 150
                move 400 250
                tick
                up 400 250
                click 50 142
                key ESCAPE
                key ESCAPE
                tick 100
                quit
                """);
        // Each script command is echoed as "> command | screen: name" with the screen open after
        // it, so these two checks show the first Escape returns to the world map and the second
        // closes it.
        assertTrue(game.output.contains("> key ESCAPE | screen: GuiMap"), "Esc first leaves the editor");
        assertTrue(game.output.contains("> key ESCAPE | screen: none"));
        Province saved = game.store("saves/W/province/minecraft_overworld.nbt").allSorted().get(0);
        // With block (0, 0) at GUI (320, 180) and one GUI pixel per block, the drag spans blocks
        // -20..80 by -30..70: area 100 × 100 = 10000, minX -20, maxZ 70.
        VectorShape.Bounds bounds = saved.shape().bounds();
        // The click on the panel's tier label (block -230, -110 under it) painted nothing.
        assertEquals(10000, saved.shape().measure(), 1);
        assertEquals(-20, bounds.minX(), 0.5);
        assertEquals(70, bounds.maxZ(), 0.5);
    }

    @Test
    void dataIsKeptPerWorldAndDimensionAndALegacyFileIsSnappedAndWrittenBack() throws Exception {
        Launch game = new Launch("data");
        // The legacy province list is written at 10.6 blocks, off the block grid; once the world
        // is loaded the mod must snap the coordinates to whole blocks and write the file back at
        // version 2.
        CompoundTag legacy = com.sydarix.data.ProvinceNbt.write(oneProvince("旧", "province", 0x3C44AA, 10.6));
        legacy.putInt("version", 1);
        game.write("saves/A/province/minecraft_overworld.nbt", tag -> tag.put("provinces", legacy.getListOrEmpty("provinces")));
        // A server world's data lives under config/province/worlds, apart from single-player
        // saves, and it starts here with one province.
        game.write("config/province/worlds/server_play.example.org/minecraft_overworld.nbt", oneProvince("服", "province", 0x3C44AA, 20));
        // Opens the tree from the world map, adds and confirms one province, then leaves with two
        // Escapes; each use adds one province to whatever world and dimension is current at that
        // moment.
        String newProvince = "map 0 0 2\nkey P\nclick 90 160\nclick 350 82\nkey ENTER\nkey ENTER\nkey ESCAPE\nkey ESCAPE\n";
        // Order decides where each new province lands: the first goes to A's nether, the second to
        // the server world; rejoining A at the end loads its overworld again.
        game.run("world A\ntick\ndimension minecraft:the_nether\ntick\n" + newProvince + "tick 100\n"
                + "server play.example.org\ntick\n" + newProvince + "world A\ntick\nquit\n");

        CompoundTag overworld = game.nbt("saves/A/province/minecraft_overworld.nbt");
        assertEquals(2, overworld.getIntOr("version", 0));
        VectorShape.Bounds snapped = game.store("saves/A/province/minecraft_overworld.nbt").allSorted().get(0).shape().bounds();
        // Math.rint leaves only a whole number unchanged, so this holds only if 10.6 was snapped.
        assertEquals(Math.rint(snapped.maxX()), snapped.maxX());
        // One province in the nether file and two in the server file (the seeded one plus the new
        // one) show that each world and dimension keeps its own store.
        assertEquals(1, game.store("saves/A/province/minecraft_the_nether.nbt").size());
        assertEquals(2, game.store("config/province/worlds/server_play.example.org/minecraft_overworld.nbt").size());
    }

    @Test
    void provinceTreeAddsReordersHidesCollapsesDeletesAndOpensARowForEditing() throws Exception {
        Launch game = new Launch("tree");
        // Four names are typed into new rows, one of them under an existing row, the row at GUI y
        // 107 is dragged up to y 47, and row buttons are used before a plain row click; the
        // assertions below pin down each effect.
        game.run(OPEN_TREE + """
                click 350 82
                click 300 45
                type 甲
                key ENTER
                click 350 82
                click 300 45
                type 乙
                key ENTER
                click 350 102
                click 300 45
                type 丁
                key ENTER
                click 570 47
                click 300 45
                type 丙
                key ENTER
                click 29 87
                press 610 107
                move 610 47
                up 610 47
                click 44 67
                click 590 67
                click 300 47
                key ESCAPE
                key ESCAPE
                tick 100
                quit
                """);
        assertTrue(game.output.contains("> click 300 47 | screen: GuiMap"), "a row click edits it and closes the tree");
        ProvinceStore store = game.store("saves/W/province/minecraft_overworld.nbt");
        // Deleting 甲 removed its child 丙 as well, so of the four provinces two remain.
        assertEquals(2, store.size(), "甲 went with its child 丙");
        // childrenOf(-1) lists the top level in stored order, so index 0 is the row dragged to the
        // top.
        Province ding = store.childrenOf(-1).get(0);
        Province yi = store.childrenOf(-1).get(1);
        assertEquals("丁", ding.nameZh(), "丁 was dragged to the top");
        assertEquals("乙", yi.nameZh());
        assertFalse(yi.visible());
        assertTrue(ding.visible());
        // collapsed is saved as a comma-separated list of province ids, so a single id here shows
        // one collapse was written to the settings file.
        assertEquals("1", game.nbt("config/mc-province/settings.nbt").getStringOr("collapsed", ""));
    }

    @Test
    void namingDialogRenamesWithLevelAndColourAndCancelKeepsIt() throws Exception {
        Launch game = new Launch("naming");
        game.run(OPEN_TREE + """
                click 350 82
                click 300 45
                type 蜀
                click 300 69
                type Shu
                click 583 192
                key ESCAPE
                click 365 192
                click 70 108
                click 437 216
                click 276 242
                click 550 47
                click 300 45
                type 汉
                click 364 242
                key ENTER
                key ESCAPE
                key ESCAPE
                tick 100
                quit
                """);
        // The province is read back from the saved file: the level dialog must not wipe the typed
        // names, the level must be the one picked on page 2, and the later typed 汉 must be dropped
        // when its dialog is cancelled.
        Province shu = game.store("saves/W/province/minecraft_overworld.nbt").allSorted().get(0);
        assertEquals("蜀", shu.nameZh(), "the typed names outlive a visit to the level dialog");
        assertEquals("Shu", shu.nameEn());
        assertEquals("circuit", shu.levelKey(), "the first cell of page 2");
        assertEquals(0xB02E26, shu.color());
    }

    @Test
    void customLevelNamesAreAddedKeptAndOnlyUserOnesDeleted() throws Exception {
        Launch game = new Launch("levels");
        game.run(OPEN_TREE + """
                click 350 82
                click 583 192
                click 276 138
                click 300 65
                type 府城
                click 276 138
                click 583 192
                click 300 65
                type 州城
                click 300 101
                type Zhoucheng
                click 276 138
                click 605 192
                click 605 192
                quit
                """);
        // The echo after the add click still shows ProvinceLevelScreen, so the blank entry was
        // refused rather than saved and closed.
        assertTrue(game.output.contains("> click 276 138 | screen: ProvinceLevelScreen"), "a blank name is refused");
        ListTag levels = game.nbt("config/mc-province/levels.nbt").getListOrEmpty("levels");
        // Two clicks on the same delete spot remove the user level 州城 and then reach the built-in
        // 省, which must stay, so one user entry is left.
        assertEquals(1, levels.size(), "州城 was deleted, then the built-in 省 was not");
        assertEquals("府城", levels.getCompoundOrEmpty(0).getStringOr("zh", ""));
        assertEquals("府城", levels.getCompoundOrEmpty(0).getStringOr("en", ""), "a blank English name copies the Chinese");
    }

    @Test
    void settingsRowsSliderAndScrollingChangeSettingsSavedOnEscape() throws Exception {
        Launch game = new Launch("settings");
        game.run("""
                world W
                tick
                map 0 0 2
                key P
                click 50 196
                click 520 66
                click 520 185
                click 486 134
                scroll 300 200 -10
                click 520 308
                key ESCAPE
                quit
                """);
        // Escape from the settings screen returns to the world map, and that is when the settings
        // file is written.
        assertTrue(game.output.contains("> key ESCAPE | screen: GuiMap"));
        CompoundTag settings = game.nbt("config/mc-province/settings.nbt");
        // Each default passed to the getters differs from the expected value, so every check fails
        // unless that setting was actually written.
        assertTrue(settings.getBooleanOr("worldMapEnabled", false));
        assertEquals(55, settings.getIntOr("fillOpacity", 0));
        assertEquals(12, settings.getIntOr("nameSlack", 0));
        assertEquals(15, settings.getIntOr("titleFadeOut", 0));
    }

    @Test
    void mapExportPaintsVisibleProvincesIntoTheViewAndTheWholeWorld() throws Exception {
        Launch game = new Launch("export");
        game.write("config/mc-province/settings.nbt", tag -> tag.putBoolean("showNames", true));
        game.write("saves/W/province/minecraft_overworld.nbt", oneProvince("红", "province", 0xB02E26, 64));
        // The two panel clicks make the two exports, each followed by three ticks so the file can
        // be written before the next command.
        game.run("world W\nplayer 32 32\ntick\nmap 32 32 2\nkey P\nclick 50 178\ntick 3\nclick 140 178\ntick 3\nquit\n");

        // The host logs a request to open the exports folder, the visible sign that an export
        // finished.
        assertTrue(game.output.contains("[host] open folder " + game.file("saves/W/province/exports")), game.output);
        java.io.File[] pngs = game.file("saves/W/province/exports").toFile().listFiles();
        java.util.Arrays.sort(pngs, java.util.Comparator.comparingInt(file -> -file.getName().length()));
        // The larger of the two PNG files is taken as the view export and the smaller as the
        // whole-world export.
        BufferedImage view = javax.imageio.ImageIO.read(pngs[1].length() > pngs[0].length() ? pngs[1] : pngs[0]);
        BufferedImage world = javax.imageio.ImageIO.read(pngs[1].length() > pngs[0].length() ? pngs[0] : pngs[1]);
        // Explored ground is this colour in both exports; land never explored stays black.
        int explored = 0x6F8F4F;
        // The view spans chunks -18..22 by -10..13: block (12, 60) is pixel (300, 220).
        assertEquals(656, view.getWidth());
        assertTrue(near(blend(explored, 0xB02E26, 128), view.getRGB(300, 220)));
        assertTrue(near(explored, view.getRGB(400, 260)), "explored, outside the province");
        assertTrue(near(0, view.getRGB(100, 100)), "never explored");
        // The whole world is the one explored region, 8 by 8 chunks.
        assertEquals(128, world.getWidth());
        // The whole-world image starts at chunk 0 and is 8 × 16 = 128 pixels wide, so block (12,
        // 60) is pixel (12, 60).
        assertTrue(near(blend(explored, 0xB02E26, 128), world.getRGB(12, 60)));
        // Counts pure-white pixels over all 128 × 128 positions (index i gives x = i % 128, y = i
        // / 128), masking off alpha; the ground and fill colours here are not white.
        long white = java.util.stream.IntStream.range(0, 128 * 128).filter(i -> (world.getRGB(i % 128, i / 128) & 0xFFFFFF) == 0xFFFFFF).count();
        assertTrue(white > 0, "the name is painted in the pixel font");
    }

    @Test
    void minimapDrawsProvincesAroundThePlayer() throws Exception {
        Launch game = new Launch("minimap");
        game.write("config/mc-province/settings.nbt", tag -> tag.putBoolean("minimapEnabled", true));
        game.write("saves/W/province/minecraft_overworld.nbt", oneProvince("蓝", "province", 0x3C44AA, 64));
        // No map command is given, so the minimap is drawn over the plain HUD.
        game.run("world W\nplayer 10 10\ntick\nshot hud.png\nquit\n");
        // Screenshot pixel (1198, 162) is GUI (599, 81), 20 past the centre on each axis, so block
        // (30, 30), inside the square; pixel (1098, 62) is GUI (549, 31), block (-20, -20), bare
        // ground.
        BufferedImage hud = game.image("hud.png");
        // The minimap is centred on the player at GUI (579, 61), one GUI pixel a block.
        assertTrue(near(blend(0x3A5A2A, 0x3C44AA, 128), hud.getRGB(1198, 162)), Integer.toHexString(hud.getRGB(1198, 162)));
        assertTrue(near(0x3A5A2A, hud.getRGB(1098, 62)));
    }

    @Test
    void enteringAProvinceOfTheChosenTierShowsItsTitleAndParent() throws Exception {
        Launch game = new Launch("titles");
        game.write("config/mc-province/settings.nbt", tag -> {
            tag.putBoolean("titleEnabled", true);
            tag.putBoolean("titleSubtitle", true);
            tag.putInt("titleTier", 2);
        });
        ProvinceStore store = oneProvince("川", "province", 0x3C44AA, 100);
        // 蓉 is a tier-2 child of 川 covering (0, 0)..(50, 50); with titleTier 2 only entering 蓉
        // gives a title, and the subtitle names its parent.
        store.create(store.allSorted().get(0).id(), VectorShape.ofRect(0, 0, 50, 50), "蓉", "", "city", 0xB02E26);
        game.write("saves/W/province/minecraft_overworld.nbt", store);
        // The player starts outside both, enters both at (10, 10), leaves 蓉 but stays in 川 at (70,
        // 70), then re-enters 蓉 at (20, 20): two entries into 蓉, so two titles.
        game.run("world W\nplayer -10 -10\ntick\nplayer 10 10\ntick\nplayer 70 70\ntick\nplayer 20 20\ntick\nquit\n");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches even when a match ends the output.
        assertEquals(2, game.output.split("\\[hud\\] title: 蓉市", -1).length - 1, game.output);
        assertTrue(game.output.contains("[hud] subtitle: 川省"));
        assertFalse(game.output.contains("[hud] title: 川"), "tier 1 gives no title");
    }

    @Test
    void selfTestPassesAllButTheMissingAsciiTextureCheck() throws Exception {
        Launch game = new Launch("selftest");
        // SYDARIX_SELFTEST=1 reaches only the child's environment and switches on the built-in
        // self-test.
        game.run("tick 2\nquit\n", "SYDARIX_SELFTEST=1");
        // (?s) lets . cross line breaks, so the pattern finds the main total with 0 failures and,
        // later, the deferred total with exactly 1.
        assertTrue(game.output.matches("(?s).*done: \\d+ passed, 0 failed.*deferred done: \\d+ passed, 1 failed.*"), game.output);
        assertEquals(1, game.output.split("\\[selftest\\] FAIL", -1).length - 1);
        assertTrue(game.output.contains("FAIL: ascii labels measure like the game"));
    }

    @Test
    void autoWorldOpensTheSaveLaysTwoProvincesTakesAScreenshotAndStops() throws Exception {
        Launch game = new Launch("autoworld");
        // An empty save folder for the auto-world mode to open.
        java.nio.file.Files.createDirectories(game.file("saves/New World"));
        game.run("tick 1000\nquit\n", "SYDARIX_AUTOWORLD=1");
        // The exit line is printed and quit is never echoed, so the mod stopped the client on its
        // own before the script reached its last command.
        assertTrue(game.output.contains("[autoworld] 退出") && !game.output.contains("> quit"), game.output);
        java.io.File[] shots = game.file("screenshots").toFile().listFiles();
        assertEquals(1, shots.length);
        BufferedImage shot = javax.imageio.ImageIO.read(shots[0]);
        // Ten blocks south-east of the player, inside both the root and its child, on the minimap.
        int expected = blend(blend(0x3A5A2A, 0x4FA3FF, 128), 0xFFAA33, 128);
        // Pixel (1178, 142) is GUI (589, 71), ten past the minimap centre (579, 61); the expected
        // colour lays the root at alpha 128 over the ground, then the child at 128 over that.
        assertTrue(near(expected, shot.getRGB(1178, 142)), Integer.toHexString(shot.getRGB(1178, 142)));
    }
}
