/*
 * Builds a settings screen that edits the shared SeedGenConfig object in place. Each button or
 * text field writes its value into that object as soon as it changes, and closing the screen saves
 * it and, when Distant Horizons is present, tells the extended-distance code. init lays out every
 * option at a fixed unscrolled top, recording widgets in rows and rowTops and label texts in
 * labels and labelTops. placeRows and the label drawing in extractRenderState then subtract the
 * shared scroll offset from those tops. The mouse wheel changes scroll and re-runs placeRows,
 * while the Done button and the footer note stay fixed at the bottom.
 */
package mobius.seedrenderer.config;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import mobius.seedrenderer.dh.ExtendedRenderDistance;
import mobius.seedrenderer.dh.FastDistantTerrain;
import mobius.seedrenderer.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * SeedGen's settings screen: a scrolling list of options above a fixed Done button.
 */
public final class SeedGenConfigScreen extends Screen {

    private static final Component TITLE = Component.literal("Distant Horizons SeedGen");

    /** Measurements shared with {@link #init()} and the mouse wheel. */
    private static final int BUTTON_WIDTH = 200;

    /**
     * Colour of the footer warning about a steep horizontal quality far out; the ordinary footer
     * note uses NOTE_COLOUR instead.
     */
    private static final int WARNING_COLOUR = 0xFFFFD070;
    private static final int FIELD_WIDTH = 96;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Vertical step between rows after the first, and also the number of pixels one mouse wheel
     * notch scrolls.
     */
    private static final int ROW_SPACING = 24;
    private final Screen parent;
    /**
     * The same object SeedGenConfig.get() returns everywhere else, so edits made here are visible
     * at once, before they are saved on close.
     */
    private final SeedGenConfig config = SeedGenConfig.get();

    /**
     * Rows whose top lies above this y are hidden, which keeps scrolled rows clear of the title
     * drawn at y 16.
     */
    private static final int VIEW_TOP = 32;

    /** Every row of the list, kept so that it can be moved rather than rebuilt. */
    private final List<AbstractWidget> rows = new ArrayList<>();

    /**
     * Space kept below the scrolling view for the footer note at height - 40 and the Done button
     * at height - 28.
     */
    private static final int VIEW_BOTTOM_GAP = 52;

    /** Each row's unscrolled top. */
    private final IntArrayList rowTops = new IntArrayList();

    /**
     * Label texts, matched by index to labelTops; they are drawn by hand in extractRenderState
     * rather than added as widgets.
     */
    private final List<String> labels = new ArrayList<>();
    /**
     * The unscrolled y of the last row's bottom edge, from which init works out scrollMax.
     */
    private int rowsBottom;
    /**
     * Pixels the list is scrolled down, kept between 0 and scrollMax; it survives a rebuild of the
     * widgets and init clamps it again.
     */
    private int scroll;
    private int scrollMax;
    private final IntArrayList labelTops = new IntArrayList();

    /** A row of the scrolling list: kept for {@link #placeRows()}. */
    private <T extends AbstractWidget> T row(T widget, int top) {
        // The widget and its top go in at the same index, so placeRows can pair them by position.
        this.rows.add(widget);
        this.rowTops.add(top);
        return this.addRenderableWidget(widget);
    }

    /** A label that the list owns, and so whose y follows the scroll too. */
    private void label(String text, int top) {
        this.labels.add(text);
        this.labelTops.add(top);
    }

    /** Where the list may draw to, above the Done button. */
    private int viewBottom() {
        // For example, a window 300 pixels high gives 248, leaving 52 pixels for the footer and
        // Done.
        return this.height - VIEW_BOTTOM_GAP;
    }

    /**
     * Put every row where it is, less the scroll, hiding and disabling whatever is
     * not inside the view.
     */
    private void placeRows() {
        for (int i = 0; i < this.rows.size(); i++) {
            AbstractWidget row = this.rows.get(i);
            int top = this.rowTops.getInt(i) - this.scroll;
            row.setY(top);
            // A row must fit entirely between VIEW_TOP and viewBottom: with scroll 0 and a window
            // 300 high, the row at 238 ends at 258, past 248, so it stays hidden until scrolled.
            boolean inside = top >= VIEW_TOP && top + BUTTON_HEIGHT <= viewBottom();
            row.visible = inside;
            row.active = inside;
        }
    }

    /** Scrolls the list when it does not fit the window. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel is taken here only when the list overflows; otherwise it falls through to
        // Screen's own handling.
        if (this.scrollMax > 0) {
            // One notch of scrollY 1.0 moves the list up by 24 pixels (scroll - 24), clamped to
            // 0..scrollMax, so scrolling past either end does nothing.
            this.scroll = Math.max(0, Math.min(this.scrollMax, this.scroll - (int) (scrollY * ROW_SPACING)));
            placeRows();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    public SeedGenConfigScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Left edge of a centred 200 pixel column that every row and the Done button share.
        int x = this.width / 2 - BUTTON_WIDTH / 2;
        int top = 40;
        // Cleared first because init runs again whenever the widgets are rebuilt, as the SeedGen
        // switch below does; otherwise the lists would keep entries for widgets no longer on
        // screen.
        this.rows.clear();
        this.rowTops.clear();
        this.labels.clear();
        this.labelTops.clear();
        this.row(withTooltip(
                        CycleButton.onOffBuilder(this.config.enabled)
                                .create(
                                        x,
                                        top,
                                        BUTTON_WIDTH,
                                        BUTTON_HEIGHT,
                                        Component.literal("SeedGen"),
                                        (button, value) -> {
                                            this.config.enabled = value;
                                            // Extended distance depends on SeedGen, so it goes off with it.
                                            if (!value && this.config.extendedDistance) {
                                                // The Extended distance button was built showing the
                                                // old value, so the widgets are rebuilt to show it
                                                // off; scroll is kept and clamped again by init.
                                                this.config.extendedDistance = false;
                                                rebuildWidgets();
                                            }
                                        }),
                        """
                        The master switch.

                        Off hands distant terrain back to Distant Horizons entirely — slower, but it generates real chunks and is always correct.

                        Takes effect when you next enter a world."""),
                top);
        // A gap of 30 sets the master switch apart; later rows step by ROW_SPACING, so rows sit at
        // 40, 70, 94 and so on, down to 286.
        top += 30;

        // A stored mode that is not offered here is shown as Auto.
        List<SeedGenConfig.DistantTerrain> choices = distantTerrainChoices();
        // For example, a stored SMOOTH without Distant Horizons is not among Auto and Full, so the
        // button starts on Auto; the stored value stays until the button is pressed.
        SeedGenConfig.DistantTerrain selected =
                choices.contains(this.config.distantTerrain) ? this.config.distantTerrain : SeedGenConfig.DistantTerrain.AUTO;
        this.row(
                withTooltip(
                        CycleButton.builder(SeedGenConfigScreen::distantTerrainLabel, selected)
                                .withValues(choices)
                                .create(x, top, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Distant terrain"), (button, value) -> this.config.distantTerrain =
                                        value),
                        distantTerrainTooltip(choices)),
                top);
        top += ROW_SPACING;

        this.row(
                withTooltip(
                        CycleButton.onOffBuilder(this.config.extendedDistance)
                                .create(x, top, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Extended distance"), (button, value) -> this.config.extendedDistance =
                                        value),
                        "Draws terrain past Distant Horizons' own limit of 4096 chunks, out to the world border."),
                top);
        top += ROW_SPACING;

        // A typed number of chunks, with its label on the left of the row.
        this.label("Extended distance radius", top);
        // The field sits at x + 104, so its right edge lines up with the 200 pixel buttons and the
        // left of the row is left free for the label.
        this.row(
                withTooltip(
                        new ExtendedDistanceField(this.font, x + BUTTON_WIDTH - FIELD_WIDTH, top, this.config),
                        """
Experimental. Lets Distant Horizons draw terrain further than its own limit of 4096 chunks, out to the world border — the whole world at once.

Type a number of chunks, or leave it blank for off. There is nothing to draw past the border, so a larger number is taken as the border itself.

Every doubling of the distance is four times the area, so filling it takes longer and uses more memory and disk space. Far out, terrain is drawn in coarser steps than Distant Horizons offers on its own — a few blurred continents rather than a billion sections — which is what keeps the whole world affordable. While on, it replaces Distant Horizons' render distance setting. Past 65536 chunks, Medium horizontal quality is recommended: above Medium the detail steps fall behind the distance and the far rings cost thousands of sections each, so it works but takes considerably longer to fill.

Singleplayer only: servers stop at 4096.

Takes effect when you close this menu."""),
                top);
        top += ROW_SPACING;

        this.row(
                withTooltip(
                        CycleButton.onOffBuilder(this.config.structures)
                                .create(x, top, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Structures"), (button, value) -> this.config.structures = value),
                        """
Villages, pillager outposts and temples, placed where they really are.

The most expensive extra — every candidate site costs a surface search and a biome lookup. Turn off for more speed."""),
                top);
        top += ROW_SPACING;

        this.row(
                withTooltip(
                        CycleButton.onOffBuilder(this.config.trees)
                                .create(x, top, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Trees"), (button, value) -> this.config.trees = value),
                        """
Captured tree shapes, rotated and weighted by how often each variant really occurs.

Off leaves bare terrain, which is roughly what Distant Horizons' own fast generation looks like."""),
                top);
        top += ROW_SPACING;

        this.row(
                withTooltip(
                        CycleButton.onOffBuilder(this.config.waterFeatures)
                                .create(x, top, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Water features"), (button, value) -> this.config.waterFeatures =
                                        value),
                        "Kelp growing from the seabed, sea ice, and the ice sheets around icebergs."),
                top);
        top += ROW_SPACING;

        this.row(
                withTooltip(
                        CycleButton.builder(SeedGenConfigScreen::throughputLabel, this.config.throughput)
                                .withValues(SeedGenConfig.Throughput.values())
                                .create(x, top, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Throughput"), (button, value) -> this.config.throughput = value),
                        """
How hard to push Distant Horizons' internal limits.

Higher keeps more terrain in flight at once, which costs memory rather than stability. Conservative is close to DH's own behaviour.

Takes effect after restarting Minecraft."""),
                top);
        top += ROW_SPACING;

        this.row(
                withTooltip(
                        CycleButton.onOffBuilder(this.config.serverGeneration)
                                .create(x, top, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Server generation"), (button, value) -> this.config.serverGeneration =
                                        value),
                        """
Draws a server's distant terrain here instead of downloading it, where the server shares its seed.

Needs the server's terrain mods installed here; without them it switches itself off and says which are missing."""),
                top);
        top += ROW_SPACING;

        // Real terrain, opt-in only.
        this.row(
                withTooltip(
                        CycleButton.onOffBuilder(this.config.realTerrain)
                                .create(x, top, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Real terrain nearby"), (button, value) -> this.config.realTerrain =
                                        value),
                        """
Real terrain within the radius. Seed-derived terrain beyond it.

Hosted world: chunks are generated.
Server: sections are downloaded.

Slow. For heavy terrain mods only."""),
                top);
        top += ROW_SPACING;

        this.label("Real terrain radius", top);
        this.row(
                withTooltip(
                        new RealTerrainField(this.font, x + BUTTON_WIDTH - FIELD_WIDTH, top, this.config), "Radius in chunks. Maximum 512."),
                top);
        // With rows from 40 to 286 this is 306 for the current set of options.
        this.rowsBottom = top + BUTTON_HEIGHT;

        // How far the list can scroll; zero when it all fits. Done stays fixed.
        this.scrollMax = Math.max(0, this.rowsBottom + 8 - viewBottom());
        // scrollMax is max(0, 314 - viewBottom): a window 300 high gives 314 - 248 = 66 pixels of
        // scroll, and one 366 or taller gives 0. Clamping scroll keeps a list scrolled before a
        // resize inside the new range.
        this.scroll = Math.min(this.scroll, this.scrollMax);
        // The rows were created at their unscrolled tops, so the scroll and the visibility test
        // have to be applied now.
        placeRows();

        // Added without row(), so the scroll never moves it and placeRows never hides it.
        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> this.onClose())
                        .bounds(this.width / 2 - BUTTON_WIDTH / 2, this.height - 28, BUTTON_WIDTH, BUTTON_HEIGHT)
                        .build());
    }

    /**
     * Whether the extended distance is past 65536 chunks while Distant Horizons'
     * horizontal quality is above Medium, which makes it much slower to fill.
     */
    private boolean steepFalloffAtThisDistance() {
        // Returns false without Distant Horizons before ExtendedRenderDistance is used; every call
        // here into ExtendedRenderDistance or FastDistantTerrain sits behind this same check.
        if (!Services.distantHorizonsPresent()) {
            return false;
        }
        // Goes through extendedDistance() rather than the raw field, so with SeedGen or the switch
        // off the distance reads 0 and the warning does not show.
        return this.config.extendedDistance() > ExtendedRenderDistance.STEEP_FALLOFF_CHUNKS
                && ExtendedRenderDistance.qualityIsSteep();
    }

    /** {@code Auto (...)} names the mode Auto resolves to. */
    private static Component distantTerrainLabel(SeedGenConfig.DistantTerrain mode) {
        // The cycle button calls this for each value it shows, so Auto is shown with what it
        // resolves to at that moment, such as "Auto (Smooth)".
        return Component.literal(
                mode == SeedGenConfig.DistantTerrain.AUTO
                        ? "Auto (" + distantTerrainName(autoResolvesTo()) + ")"
                        : distantTerrainName(mode));
    }

    private static String distantTerrainName(SeedGenConfig.DistantTerrain mode) {
        return switch (mode) {
            case AUTO -> "Auto";
            case SMOOTH -> "Smooth";
            case FULL -> "Full detail";
        };
    }

    /** One line per offered mode. */
    private static String distantTerrainTooltip(List<SeedGenConfig.DistantTerrain> choices) {
        StringBuilder tip = new StringBuilder();
        // Built from the choices actually offered, so a mode left off the button is not described
        // in its tooltip either.
        for (SeedGenConfig.DistantTerrain mode : choices) {
            tip.append(distantTerrainName(mode))
                    .append(": ")
                    .append(
                            switch (mode) {
                                case AUTO -> "best mode for your DH";
                                case SMOOTH -> "fills, then pre-builds around you, no dips";
                                case FULL -> "every block everywhere, slowest";
                            })
                    .append('\n');
        }
        // The newline after the last mode plus this leading one leave a blank line before the
        // closing note.
        return tip.append("\nApplies on next world load").toString();
    }

    /** The modes on offer: only Auto and Full without Distant Horizons. */
    private static List<SeedGenConfig.DistantTerrain> distantTerrainChoices() {
        // The same list supplies the button's values and the fallback in init, where a stored mode
        // missing from it is shown as Auto.
        return Services.distantHorizonsPresent()
                ? FastDistantTerrain.availableChoices()
                : List.of(SeedGenConfig.DistantTerrain.AUTO, SeedGenConfig.DistantTerrain.FULL);
    }

    /** What {@link SeedGenConfig.DistantTerrain#AUTO} resolves to here. */
    private static SeedGenConfig.DistantTerrain autoResolvesTo() {
        // Without Distant Horizons, Auto shows as Full; with it, Auto shows as Smooth only when
        // FastDistantTerrain reports Auto as enabled.
        return Services.distantHorizonsPresent() && FastDistantTerrain.enabled(SeedGenConfig.DistantTerrain.AUTO)
                ? SeedGenConfig.DistantTerrain.SMOOTH
                : SeedGenConfig.DistantTerrain.FULL;
    }

    private static Component throughputLabel(SeedGenConfig.Throughput throughput) {
        return Component.literal(
                switch (throughput) {
                    case CONSERVATIVE -> "Conservative";
                    case BALANCED -> "Balanced";
                    case AGGRESSIVE -> "Aggressive";
                });
    }

    private static <T extends AbstractWidget> T withTooltip(T button, String tooltip) {
        button.setTooltip(Tooltip.create(Component.literal(tooltip)));
        return button;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title is drawn at y 16, above VIEW_TOP, so rows never overlap it.
        graphics.centeredText(this.font, this.title, this.width / 2, 16, TITLE_COLOUR);
        for (int i = 0; i < this.labels.size(); i++) {
            // Labels use the same scroll and the same visibility test as placeRows, so a label
            // shows only while its field does.
            int top = this.labelTops.getInt(i) - this.scroll;
            if (top >= VIEW_TOP && top + BUTTON_HEIGHT <= viewBottom()) {
                // x is the column's left edge plus 4, and y adds (20 - 8) / 2 = 6 to centre 8
                // pixel text in a 20 pixel row.
                graphics.text(
                        this.font,
                        Component.literal(this.labels.get(i)),
                        this.width / 2 - BUTTON_WIDTH / 2 + 4,
                        top + (BUTTON_HEIGHT - 8) / 2,
                        0xFFFFFFFF);
            }
        }

        // The footer note, just below the scrolling view.
        int footer = this.height - NOTE_OFFSET + 4;
        // footer is height - 40, between the view's bottom at height - 52 and Done at height - 28;
        // the warning takes the note's place rather than adding a line.
        if (steepFalloffAtThisDistance()) {
            graphics.centeredText(
                    this.font,
                    Component.literal(
                            "Horizontal quality is above Medium — much slower to fill at this distance; Medium is recommended."),
                    this.width / 2,
                    footer,
                    WARNING_COLOUR);
        } else {
            graphics.centeredText(
                    this.font,
                    APPLIES_TO_NEW_TERRAIN,
                    this.width / 2,
                    footer,
                    NOTE_COLOUR);
        }

        // Arrows showing which ways the list can still scroll.
        if (this.scrollMax > 0) {
            // At scroll 0 only the down arrow shows, at scrollMax only the up arrow, and anywhere
            // between both; they sit to the right of the column at y 40.
            graphics.centeredText(
                    this.font,
                    Component.literal(
                            this.scroll > 0 ? this.scroll < this.scrollMax ? "\u2191 \u2193" : "\u2191" : "\u2193"),
                    this.width / 2 + BUTTON_WIDTH / 2 + 12,
                    40,
                    0xFF808080);
        }
    }

    @Override
    public void onClose() {
        // Written to disk before the extended-distance code is told of the change and before the
        // parent screen comes back.
        this.config.save();

        // Same Distant Horizons check as the other calls into its classes here.
        if (Services.distantHorizonsPresent()) {
            ExtendedRenderDistance.onSettingChanged();
        }

        // Returns to whichever screen opened this one.
        this.minecraft.setScreenAndShow(this.parent);
    }

    /**
     * The extended distance field: a number of chunks, blank for off, or the
     * world border.
     */
    private static final class ExtendedDistanceField
            extends EditBox {

        /** The spelling that means the border, rather than any particular number of chunks. */
        private static final String BORDER = "World border";

        /**
         * The screen's own config object, so typed values land in the object that is saved on
         * close.
         */
        private final SeedGenConfig config;
        /**
         * Set while code changes the field's text, so the responder ignores the echo of that
         * setValue.
         */
        private boolean rewriting;

        ExtendedDistanceField(
                Font font, int x, int y, SeedGenConfig config) {
            super(font, x, y, FIELD_WIDTH, BUTTON_HEIGHT, Component.literal("Extended distance"));
            this.config = config;

            // The limit is the length of the border name, so the name fits whole and digits are
            // capped at 12 characters.
            setMaxLength(BORDER.length());
            setHint(Component.literal("Off"));

            // Shows extendedDistanceTyped rather than the raw number, so a stored 2000 (at or
            // below 4096) reopens blank, with the Off hint.
            setValue(shown(config.extendedDistanceTyped()));
            // Set after setValue, so the starting text does not run typed.
            setResponder(this::typed);
        }

        private void typed(String text) {
            if (this.rewriting) {
                return;
            }
            if (text.isEmpty()) {
                this.config.extendedDistanceChunks = 0;
                return;
            }
            // Only digits pass here; a sign or a space fails and falls to the cases below.
            if (text.chars().allMatch(Character::isDigit)) {
                int chunks = chunksIn(text);
                this.config.extendedDistanceChunks = chunks;
                // At or past the border the field shows the border's name instead.
                if (chunks >= borderChunks()) {
                    // For example, with the default border of 1,874,999 chunks, typing 2000000
                    // stores 1,874,999 and the field switches to "World border".
                    rewrite(BORDER);
                }
                return;
            }
            // Besides digits, only the border's name is accepted; anything else clears the field.
            if (text.equalsIgnoreCase(BORDER)) {
                // Matching ignores case; a partial spelling such as "W" is not equal to the name,
                // so it takes the else branch and empties the field.
                this.config.extendedDistanceChunks = borderChunks();
            } else {
                this.config.extendedDistanceChunks = 0;
                // The setValue inside rewrite sees rewriting set and returns at once in typed.
                rewrite("");
            }
        }

        /** Put text back without reporting it as though somebody had typed it. */
        private void rewrite(String to) {
            // Without the flag, setValue would run typed on the new text, which for the border
            // name would store borderChunks a second time.
            this.rewriting = true;
            setValue(to);
            setCursorPosition(to.length());
            this.rewriting = false;
        }

        /**
         * The typed number, capped at the border; too long to parse counts as the
         * border.
         */
        private static int chunksIn(String digits) {
            try {
                // Parsed as a long so that a number past int range still compares correctly; the
                // min keeps the result within int before the cast.
                return (int) Math.min(borderChunks(), Long.parseLong(digits));
            } catch (NumberFormatException tooLong) {
                return borderChunks();
            }
        }

        /** Back to what the stored distance is - a number, the border, or nothing. */
        private static String shown(int chunks) {
            // Zero or a negative count shows as blank.
            if (chunks <= 0) {
                return "";
            }
            // A count at or above the current border shows as its name, so what the field shows
            // depends on the world open when the screen is built.
            return chunks >= borderChunks() ? BORDER : Integer.toString(chunks);
        }

        /**
         * The world border's radius in chunks, read from the open level, or
         * vanilla's default border outside a world; capped at
         * {@link SeedGenConfig#EXTENDED_DISTANCE_MAX}.
         */
        private static int borderChunks() {
            // 29,999,984 / 16 is 1,874,999 chunks, below EXTENDED_DISTANCE_MAX of 2,097,152, so
            // outside a world the border is the smaller value.
            double blocks = 29_999_984.0;
            Minecraft client = Minecraft.getInstance();
            if (client.level != null) {
                // getSize() is the border's full width, so halving it gives the distance from the
                // centre to the edge in blocks.
                blocks = client.level.getWorldBorder().getSize() / 2.0;
            }
            // Blocks are divided by 16 into chunks, capped at EXTENDED_DISTANCE_MAX, kept at 0 or
            // more, then truncated to an int.
            return (int) Math.max(
                    0,
                    Math.min(SeedGenConfig.EXTENDED_DISTANCE_MAX, blocks / 16.0));
        }
    }

    /**
     * The real terrain radius field: a number of chunks, blank for off, capped at
     * {@link SeedGenConfig#REAL_TERRAIN_MAX}.
     */
    private static final class RealTerrainField extends EditBox {

        private final SeedGenConfig config;
        /**
         * Same echo guard as in ExtendedDistanceField, set around each setValue made by code.
         */
        private boolean rewriting;

        RealTerrainField(
                Font font, int x, int y, SeedGenConfig config) {
            super(font, x, y, FIELD_WIDTH, BUTTON_HEIGHT, Component.literal("Real terrain radius"));
            this.config = config;

            // Six digits allow at most 999999, which typed clamps to 512.
            setMaxLength(6);
            setHint(Component.literal("Off"));

            // Read through realTerrainRadius, so a stored value outside 0..512 shows clamped, and
            // 0 shows blank with the Off hint.
            int radius = config.realTerrainRadius();
            setValue(radius <= 0 ? "" : Integer.toString(radius));

            setResponder(this::typed);
        }

        private void typed(String text) {
            if (this.rewriting) {
                return;
            }
            if (text.isEmpty()) {
                this.config.realTerrainRadiusChunks = 0;
                return;
            }
            // Any non-digit, a minus sign included, turns the radius off and empties the field.
            if (!text.chars().allMatch(Character::isDigit)) {
                // Not a number: clear the field and turn the radius off.
                this.config.realTerrainRadiusChunks = 0;
                this.rewriting = true;
                setValue("");
                this.rewriting = false;
                return;
            }
            // Starts at the cap, so a string too long to parse leaves the cap in place.
            long asked = SeedGenConfig.REAL_TERRAIN_MAX;
            try {
                asked = Long.parseLong(text);
            } catch (NumberFormatException tooLong) {
                // Too long to parse: take the cap.
            }
            // For example, typing 600 stores 512.
            this.config.realTerrainRadiusChunks = (int) Math.min(asked, SeedGenConfig.REAL_TERRAIN_MAX);

            // Show the cap rather than a larger number that is quietly clamped.
            if (asked > SeedGenConfig.REAL_TERRAIN_MAX) {
                // The field is rewritten to "512" with the cursor at its end, while the flag keeps
                // typed from running again.
                this.rewriting = true;
                setValue(Integer.toString(SeedGenConfig.REAL_TERRAIN_MAX));
                setCursorPosition(getValue().length());
                this.rewriting = false;
            }
        }
    }

    /**
     * Footer note shown whenever the steep-quality warning is not.
     */
    private static final Component APPLIES_TO_NEW_TERRAIN =
            Component.literal("Changes apply to newly generated terrain only");

    /**
     * With the + 4 in extractRenderState, the footer is drawn at height - 40, below the view's
     * bottom at height - 52.
     */
    private static final int NOTE_OFFSET = 44;
    private static final int TITLE_COLOUR = 0xFFFFFFFF;
    private static final int NOTE_COLOUR = 0xFFA0A0A0;
}
