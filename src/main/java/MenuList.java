/*
 * Lays out, animates and paints a vertical menu whose items can be text, images, sprites, option
 * selectors, text entry cells, multi-column cells or whole submenus, and turns key and pointer
 * input into action results. A caller runs init, fills items with the set methods, calls layout(x,
 * y, w, h), then each frame calls updateAnimation and paint, while handleKey and handlePointer
 * record at most one pending action that the next updateAnimation returns. listType picks the
 * mode: 0 is a list of selectable rows, 1 is paged text, 3 and 4 hold submenus (3 with side
 * arrows, 4 with tab headers), and 101 is a rolling row of sprites. Per-item data lives in
 * parallel arrays of length itemCount, and item geometry is packed four ints per item into
 * itemRects. The static wrapFont carries the font into wrapText, which clears it again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class used for any vertical list-type structure.
 */
public final class MenuList {

    /** Duration of the text input slide in and out. */
    private static final int TRANSITION_TIME = 300;

    /** Time each line of a cycling text stays on screen. */
    private static final int SCROLL_TIME = 2000;

    /** Duration of a step of the rolling list. */
    private static final int ROLL_TIME = 300;

    /**
     * Phases of the text entry panel: STABLE is the panel at rest while editing, IN slides it up
     * from the bottom of the clip area and OUT slides it back down; setTransition also stores a
     * state of 3 once the slide out ends.
     */
    private static final int TRANSITION_STABLE = 0;
    private static final int TRANSITION_IN = 1;
    private static final int TRANSITION_OUT = 2;

    /** Default arrows used when no arrows were assigned. */
    static AnimatedSprite defaultUpArrow;
    /**
     * Static fallbacks that layout installs when a list has no arrows of its own; they must be
     * assigned before such a list is laid out, because setArrows and setLeftRightArrows walk their
     * frame sets.
     */
    static AnimatedSprite defaultDownArrow;
    static AnimatedSprite defaultLeftArrow;
    static AnimatedSprite defaultRightArrow;

    /** Space reserved for the up and down arrows. */
    private short upArrowSpace;
    /**
     * Both values only grow: setArrows keeps the larger of the old value and the new arrow's
     * height, so fitting smaller arrows later leaves the reserved space as it was.
     */
    private short downArrowSpace;

    /** Pending page scroll: 1 down, 2 up. */
    int scrollRequest;

    /** Current scroll offset of the list content. */
    int scrollTop;

    /** Start offsets of the pages of a text list. */
    private int[] pageTops;
    /**
     * Index into pageTops of the page on screen; updateAnimation keeps it within 0 to
     * pageTops.length - 1 and copies the matching start into scrollTop.
     */
    int pageIndex;
    /**
     * Bottom of the last item (its top plus its height) in list coordinates, set by layout; every
     * scroll decision compares it with contentHeight.
     */
    private int totalHeight;
    /**
     * Content height rounded down to whole text lines for listType 1; for example a content height
     * of 100 with a line height of 12 gives 96.
     */
    private int pageHeight;

    /** Centres of the scroll arrows. */
    private int centerX;
    /**
     * Relative to the menu origin: paintAt adds the paint position to them, and handlePointer
     * compares them with menu-relative touch coordinates.
     */
    private int upArrowCenterY;
    private int downArrowCenterY;

    /** Space reserved for the left and right arrows. */
    private short leftArrowSpace;
    private short rightArrowSpace;

    /** Working values for advanceScroll. */
    private int timeLeft;
    /**
     * Scratch pair for advanceScroll: updateAnimation copies either the title timer or the
     * selected item's line timer in, calls it, and copies the result back, so one method serves
     * both cycles.
     */
    private int frameIndex;

    /** Fonts used for new menus. */
    private static Font2 defaultTitleFont;
    private static Font2 defaultSmallFont;
    private static Font2 defaultItemFont;

    /** The font to be used to render the title of the menu. */
    private Font2 titleFont;
    /**
     * Cached by setFonts together with the font, so the heights stay in step with the font in use.
     */
    private int titleFontHeight;

    /** The font to be used to render text lines in the body of the menu. */
    private Font2 smallFont;
    private int lineHeight;

    /** The font to be used to render items of the menu. */
    private Font2 itemFont;
    private int itemFontHeight;

    /** Font used by the static wrapping helper. */
    private static Font2 wrapFont;

    /**
     * Visual style chosen by setType; it decides borders, padding, colours and the background
     * layer, and layoutTitle and paintAt test it again for style-specific spacing.
     */
    int menuType;

    /**
     * Style flags and 0xRRGGBB colours that setType resets on every call before applying the
     * chosen style.
     */
    private boolean isBorder;
    private boolean hasPadding;
    private boolean hasTitleBar;
    private int highlightColor;
    private int normalColor;
    private int selectedColor;
    private int dimColor;
    private int focusColor;
    private int disabledColor;
    private boolean hasScrollBar;
    private int sidePadding;
    private int bottomPadding;

    /** Visible area given by the parent menu or the screen. */
    private int clipXStart;
    private int clipY;
    private int clipWidthValue;
    private int clipHeightValue;
    /**
     * Height kept free at the bottom of the clip area by layout; init takes it from
     * Platform.getSoftKeyHeight, and a parent container copies its own value into each submenu.
     */
    private int softKeyHeight;

    /** The scroll/align style for this list. */
    int listType;

    /** Position the menu is painted at. */
    int menuX = 0;
    int menuY = 0;

    /** Size of the menu. */
    int menuWidth;
    int menuHeight;

    /**
     * Length of every per-item array, fixed by init; no method resizes the arrays afterwards.
     */
    int itemCount;

    /**
     * Set by handleKey, handlePointer or the automatic scroll; while it is true handleKey ignores
     * new keys, and updateAnimation hands out actionResult once and clears it.
     */
    private boolean actionPending;

    /** The action result: [0] flag, [1] item id or key. */
    private final int[] actionResult = new int[2];

    /** Where the menu was last painted, for pointer events. */
    private int touchX;
    private int touchY;

    /** Default key codes: [0] select, [1] back. */
    final int[] scrollDirection = new int[2];

    // Title layout options
    private boolean hasTitle;
    private int titleAlign;
    private int titleLineTime;
    private int titleLineIndex;
    private String titleText;
    private String[] titleLines;
    private Image titleImage;
    private AnimatedSprite titleWidget;
    private int titleTextX;
    /**
     * Height of the title bar computed by layoutTitle, 0 when the menu has no title; the content
     * starts below it.
     */
    private int titleBarSize;
    private int titleWidth;
    private int titleIconWidth;

    /** Title texts that follow the selected item. */
    String[] itemTitleTexts;
    String[][] itemTitleLines;

    // Item layout options
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    /**
     * Bit 1 centres every item horizontally and bit 2 centres the whole list vertically when it
     * fits; init copies both from the title flag.
     */
    private int alignFlags;

    /**
     * Item kind per index, -1 when empty. Values handled include 0 (plain), 3 (text entry), 4 and
     * 5 (options), 6 (columns), 7 (submenu) and 10 (drawn with disabledColor); only 0, 3, 4, 5 and
     * 7 pass isSelectable.
     */
    private int[] itemTypes;
    /**
     * Four ints per item starting at index i << 2: x, y, width and height, with y measured from
     * the top of the unscrolled list.
     */
    private int[] itemRects;
    /**
     * For listType 1, how many text rows sit beside the item's icon and are pushed right by its
     * width.
     */
    private int[] itemIndentRows;
    private int[] itemTextWidths;
    private int[] itemIconWidths;
    private Image[][] itemImages;
    private AnimatedSprite[] itemWidgets;
    private String[] itemLabels;
    /**
     * Wrapped lines of each item, filled by layout from itemLabels; after a full layout these
     * lines are all that is left of the label.
     */
    String[][] itemLinesText;
    /**
     * -1 while nothing is selected; layout and scrollToItem only ever store an index that passes
     * isSelectable, or -1.
     */
    int selectedIndex;
    /**
     * 0 is the normal state; 1 blocks activation and option changes, and any non-zero state shows
     * sprite frame set 2.
     */
    private int[] itemStates;
    private int[] itemIds;

    /**
     * Number of whole rows that fit the content height, set for listType 0 and used to keep the
     * selection on screen.
     */
    private int rowsPerPage;
    private int rowHeight;
    private int itemLineTime;
    private int itemLineIndex;

    // Option items
    private int[] itemOptionTextWidths;
    private int[] itemOptionImageWidths;
    /**
     * Current option of each option item, held in 0 to optionCounts - 1 by modular arithmetic in
     * the input handlers.
     */
    int[] itemValues;
    /**
     * Largest of the option text count, option image count and option sprite frame-set count for
     * each item.
     */
    private int[] optionCounts;
    private String[][] itemOptionTexts;
    private Image[][] itemOptionImages;
    private AnimatedSprite[] itemTrailWidgets;

    // Text input items
    private int inputCellHeight;
    /**
     * Alignment code per text entry item as mapped by setItemText; the value 3 makes paintCell
     * draw a '+' before the text.
     */
    private int[] itemTextAlign;
    /**
     * Text of each entry item; inserts stop once the buffer's capacity, taken from maxChars with a
     * minimum of 2, is reached.
     */
    private StringBuffer[] itemBuffers;
    /**
     * Shared scratch array that paintCell copies a buffer into before drawing; setItemText grows
     * it to the largest capacity seen.
     */
    private char[] charBuffer;
    /**
     * Insertion point in the edited buffer, kept between 0 and the buffer length.
     */
    private int editPos;
    private boolean editMode;
    /** The item whose panel slides in and out; the selection may move on while it slides out. */
    private int editIndex;
    /**
     * Milliseconds left in which pressing the same key again cycles the last letter instead of
     * adding a new one; set to 750 after each entered character.
     */
    private int keyRepeatTimer;
    /**
     * Cleared when a character is entered and set again by every updateAnimation after its
     * countdown check, so the repeat timer starts counting only on the following frame.
     */
    private boolean keyHeld;
    /**
     * Which of the characters returned by the Cursor for the current key is shown at the cursor.
     */
    private int letterIndex;
    private int lastKey;
    /**
     * Milliseconds added up by updateAnimation; the cursor shows while the remainder modulo 1000
     * is above 500.
     */
    private int blinkTicks;

    // Multiple sub items
    private int[][] itemSpans;
    private int[][] itemSpanAlign;
    private String[][] itemCellTexts;
    /**
     * Wrapped lines of each cell, filled by layoutSpans and drawn by paintItem.
     */
    private String[][][] itemWrapped;
    private Image[][] itemCellImages;
    private AnimatedSprite[][] itemSubWidgets;
    /**
     * Column widths and row heights computed by layoutSpans for each multi-column item.
     */
    private int[][] itemColumnWidths;
    private int[][] itemRowHeights;

    // Submenus
    private MenuList[] subMenus;
    /**
     * True when more than one submenu is set; it reserves space for and shows the left and right
     * arrows.
     */
    private boolean multiSubMenu;
    /**
     * Set by scrollToItem and consumed by resetInputState, which keeps the line timer after a
     * fresh selection and zeroes it otherwise.
     */
    private boolean justSelected;

    /** Automatic scrolling of long content. */
    private boolean wrapScroll = false;
    private boolean scrollReset = false;

    /**
     * Milliseconds into the current roll step, capped at ROLL_TIME; rolling input is ignored until
     * it reaches ROLL_TIME. rollFrom is the index the roll started from.
     */
    private int rollTimer;
    private int rollFrom;
    private int maxRows;

    /**
     * Painted behind the title and body in place of the gradients; setType assigns it for many
     * styles.
     */
    Background backgroundLayer;

    /**
     * Tab header sprites of a listType 4 container; paintAt shows frame set 1 for the selected tab
     * and 0 for the rest.
     */
    private AnimatedSprite[] itemHeaders;
    private AnimatedSprite upArrow;
    private AnimatedSprite downArrow;
    private AnimatedSprite rightArrow;
    private AnimatedSprite leftArrow;

    /** Page count shown next to the title. */
    private String pageLabel = null;

    /**
     * Size of the first item's sprite at frame set 1, used by listType 101 as the slot size of the
     * rolling row.
     */
    private int rollWidgetWidth;
    private int rollWidgetHeight;

    /**
     * Per item: [0] the select key code and [1] the back key code; -2 means fall back to
     * scrollDirection.
     */
    private int[][] itemKeyCodes;

    /**
     * Milliseconds waited before the next automatic page step; scrollStep is 1 while moving down
     * and 2 while moving up.
     */
    int scrollTimer = 0;
    private int scrollStep = 1;

    // Rolling list geometry, kept for pointer events
    private int leftArrowX;
    private int arrowY;
    private int rightArrowX;
    private int itemX;
    private int itemY;

    // Tab header geometry, kept for pointer events
    private int leftArrowStartX;
    private int leftArrowStartY;
    private int rightArrowStartX;
    private int itemStartX;
    private int itemSpacing;
    private int startY;

    /**
     * Text input helper per entry item; it receives key and pointer input, returns the characters
     * to insert and paints itself under the sliding panel.
     */
    private Cursor[] inputFields;

    // Text input slide transition
    private int transitionState;
    private int transitionTime;
    private int transitionY;
    private int transitionStartY;

    /**
     * Sets the default fonts.
     *
     * @param titleFont the title font
     * @param smallFont the small font
     * @param itemFont the item font
     */
    public static void setDefaultFonts(Font2 titleFont, Font2 smallFont, Font2 itemFont) {
        // init copies these through setFonts, so only menus initialised after this call pick them
        // up.
        defaultTitleFont = titleFont;
        defaultSmallFont = smallFont;
        defaultItemFont = itemFont;
    }

    /**
     * Adds icons for up and down arrows.
     *
     * @param up the up
     * @param down the down
     */
    public final void setArrows(AnimatedSprite up, AnimatedSprite down) {
        // Measuring runs setFrame on every frame set, which leaves each sprite on its last frame
        // set; update sets frame set 0 again before the menu is shown.
        this.upArrow = up;
        this.downArrow = down;

        // calculate maximum sizes
        for(int i = 0; i < up.getFrameSetCount(); i++) {
            up.setFrame(i, -1, true);
            // The tallest frame of the up arrow sets the space reserved above the list
            // (upArrowSpace), and the tallest down arrow frame sets the space below (downArrowSpace).
            // Each gets 2 extra pixels.
            this.upArrowSpace = (short)Math.max(this.upArrowSpace, up.getHeight() + 2);
        }
        for(int i = 0; i < down.getFrameSetCount(); i++) {
            down.setFrame(i, -1, true);
            this.downArrowSpace = (short)Math.max(this.downArrowSpace, down.getHeight() + 2);
        }
    }

    /**
     * Adds icons for left and right arrows.
     *
     * @param left the left
     * @param right the right
     */
    public final void setLeftRightArrows(AnimatedSprite left, AnimatedSprite right) {
        // Works like setArrows but measures widths; the spaces only ever grow.
        this.leftArrow = left;
        this.rightArrow = right;
        for(int i = 0; i < this.leftArrow.getFrameSetCount(); i++) {
            this.leftArrow.setFrame(i, -1, true);
            // The widest left and right arrow frames set the side space (leftArrowSpace and rightArrowSpace)
            // used for paging submenus.
            this.leftArrowSpace = (short)Math.max(this.leftArrowSpace, this.leftArrow.getWidth() + 2);
        }
        for(int i = 0; i < this.rightArrow.getFrameSetCount(); i++) {
            this.rightArrow.setFrame(i, -1, true);
            this.rightArrowSpace = (short)Math.max(this.rightArrowSpace, this.rightArrow.getWidth() + 2);
        }
    }

    /**
     * Inits the menu.
     *
     * @param type the type
     * @param itemCount the item count
     * @param titleFlag the title flag
     */
    public final void init(int type, int itemCount, int titleFlag) {
        // Type 5 becomes a text list (1) that scrolls itself; every other type is stored as given.
        if(type == 5) {
            this.listType = 1;
            this.wrapScroll = true;
        } else {
            this.listType = type;
        }
        // No selection until layout picks the first selectable item.
        this.selectedIndex = -1;
        this.scrollTop = 0;
        this.scrollRequest = 0;
        this.alignFlags = titleFlag;
        this.titleAlign = titleFlag;
        this.editMode = false;

        // -1 marks every slot empty, so isSelectable refuses it and clearItem has nothing to
        // release.
        this.itemTypes = new int[itemCount];
        for(int i = 0; i < itemCount; i++) {
            this.itemTypes[i] = -1;
        }
        this.itemLabels = new String[itemCount];
        this.itemLinesText = new String[itemCount][];
        this.itemIds = new int[itemCount];
        this.itemStates = new int[itemCount];
        this.itemImages = new Image[itemCount][];
        this.itemWidgets = new AnimatedSprite[itemCount];
        this.itemCount = itemCount;
        this.hasTitle = false;

        // Only containers get submenu and header arrays; getSubMenu and the layout paths for 3 and
        // 4 rely on them.
        if(type == 3 || type == 4) {
            this.subMenus = new MenuList[itemCount];
            this.itemHeaders = new AnimatedSprite[itemCount];
        }
        // -2 in both slots makes the item use the default codes in scrollDirection; with no items
        // the array stays null.
        if(itemCount > 0) {
            this.itemKeyCodes = new int[itemCount][2];
            for(int i = 0; i < this.itemKeyCodes.length; i++) {
                this.itemKeyCodes[i][0] = -2;
                this.itemKeyCodes[i][1] = -2;
            }
        }
        // -1 means neither a default select key nor a default back key.
        this.scrollDirection[0] = -1;
        this.scrollDirection[1] = -1;

        // setFonts skips null arguments, so fonts stay unset when no defaults were given.
        setFonts(defaultTitleFont, defaultSmallFont, defaultItemFont);
        // Style 2 is the starting style: no border and the default colours.
        setType(2);

        // The clip area starts as the whole screen; a parent container overwrites it during its
        // own layout.
        this.clipWidthValue = Platform.getWidth();
        this.clipHeightValue = Platform.getHeight();
        this.softKeyHeight = Platform.getSoftKeyHeight();
    }

    /**
     * Associates a key code with a menu item.
     *
     * @param index the index
     * @param keyCode the key code
     */
    public final void setItemKeyCode(int index, int keyCode) {
        // Only the select key is set; the back key keeps -2 and so the default.
        this.itemKeyCodes[index][0] = keyCode;
    }

    /**
     * Sets the type.
     *
     * @param menuType the new type
     */
    public final void setType(int menuType) {
        // Every call resets flags, colours and padding, but not backgroundLayer, so styles 7, 10
        // and 11 can keep a layer set earlier.
        this.hasTitleBar = false;
        this.hasScrollBar = false;
        this.isBorder = true;
        this.hasPadding = false;
        this.highlightColor = 0xCCFFCC;
        this.normalColor = 0x99FF99;
        this.selectedColor = 0xEFEF63;
        this.dimColor = 0x9999FF;
        this.focusColor = 0xEFEF63;
        this.disabledColor = 0x88DAFF;

        switch (menuType) {
            case 1:
                this.hasScrollBar = true;
                this.highlightColor = 0xFFFFFF;
                this.normalColor = 0xFFFFFF;
                break;
            case 2:
            case 8:
            case 23:
                this.isBorder = false;
                break;
            case 3:
                this.hasTitleBar = true;
                this.hasScrollBar = true;
                break;
            case 4:
                this.hasPadding = true;
                break;
            case 5:
                this.hasPadding = true;
                break;
            case 6:
                this.isBorder = false;
                this.hasTitleBar = true;
                break;
            case 7:
                this.isBorder = false;
                this.hasTitleBar = true;
                if (this.backgroundLayer == null) {
                    this.hasPadding = true;
                }
                break;
            case 9:
            case 12:
            case 13:
            case 21:
            case 22:
                // Style 21 uses frame 6, the others in this group frame 0.
                if (menuType == 21) {
                    this.backgroundLayer = BorderFrame.getInstance(6);
                } else {
                    this.backgroundLayer = BorderFrame.getInstance(0);
                }
                break;
            case 10:
                if (this.backgroundLayer == null) {
                    int kind = 0;
                    // Touch-screen devices get background kind 0, others kind 1.
                    if (!Device.isTouchScreen()) {
                        kind = 1;
                    }
                    this.backgroundLayer = ScrollBackground.forKind(kind);
                }
                this.focusColor = 0xFFFFFF;
                this.hasScrollBar = true;
                break;
            case 11:
            case 19:
                // Style 11 keeps an existing layer; style 19 always replaces it.
                if (this.backgroundLayer != null && menuType != 19) {
                    break;
                }
                // Text lists and side-arrow containers use background kind 3.
                if (this.listType != 1 && this.listType != 3) {
                    this.backgroundLayer = ScrollBackground.forKind(0);
                } else {
                    this.backgroundLayer = ScrollBackground.forKind(3);
                }
                this.focusColor = 0xFFFFFF;
                this.hasScrollBar = true;
                break;
            case 14:
            case 15:
            case 20:
                if (menuType == 20) {
                    this.backgroundLayer = BorderFrame.getInstance(5);
                } else {
                    this.backgroundLayer = BorderFrame.getInstance(1);
                }
                break;
            case 16:
                this.backgroundLayer = BorderFrame.getInstance(4);
                this.hasTitleBar = true;
                break;
            case 17:
                this.backgroundLayer = BorderFrame.getInstance(3);
                break;
            case 18:
                this.backgroundLayer = BorderFrame.getInstance(2);
                break;
            default:
                break;
        }

        // no padding for framed and bubble menus
        if (!this.hasPadding && menuType != 12 && menuType != 9 && menuType != 21 && menuType != 23) {
            this.sidePadding = 6;
            this.bottomPadding = 8;
        } else {
            this.sidePadding = 1;
            this.bottomPadding = 1;
        }
        // Style 16 needs room below its row separator lines, so its 1 pixel bottom margin becomes
        // 3.
        if (menuType == 16 && this.bottomPadding < 2) {
            this.bottomPadding = 3;
        }
        // framed menus always reserve an (empty) title
        if (!this.hasTitle && this.backgroundLayer != null && this.backgroundLayer == BorderFrame.getInstance(0) && this.listType != 4) {
            this.setTitle("", null, this.titleAlign);
        }
        // For example a 240 pixel wide screen gives 48 pixels of side padding.
        if (menuType == 10) {
            this.sidePadding = Platform.getWidth() / 5;
        }
        // Stored last; layoutTitle and paintAt test menuType for style-specific spacing.
        this.menuType = menuType;
    }

    /**
     * Sets a combined image and text title.
     *
     * @param titleText the title text
     * @param titleImage the title image
     * @param align the align
     */
    public final void setTitle(String titleText, Image titleImage, int align) {
        // An empty string still counts as a title, which is how framed menus reserve an empty
        // title bar.
        this.hasTitle = (titleText != null || titleImage != null);
        this.titleText = titleText;
        this.titleImage = titleImage;
        this.titleAlign = align;
    }

    /**
     * Sets a title with a widget.
     *
     * @param titleText the title text
     * @param titleWidget the title widget
     * @param align the align
     */
    public final void setTitleWidget(String titleText, AnimatedSprite titleWidget, int align) {
        // Clears any title image and adds the sprite in its place.
        setTitle(titleText, null, align);
        this.hasTitle |= (titleWidget != null);
        this.titleWidget = titleWidget;
    }

    /**
     * Sets the item images.
     *
     * @param index the index
     * @param type the type
     * @param text the text
     * @param images the images
     * @param id the id
     */
    public final void setItemImages(int index, int type, String text, Image[] images, int id) {
        // Replacing an occupied slot first releases its old contents through clearItem, which may
        // also move the selection.
        if(this.itemTypes[index] != -1) {
            clearItem(index);
        }
        this.itemTypes[index] = type;
        this.itemIds[index] = id;
        // paintItemImage indexes this array by frame (0 normal, 1 selected, 2 non-zero state, 3
        // option value 0), so it needs entries for the frames the item can reach.
        this.itemImages[index] = images;
        this.itemLabels[index] = text;
    }

    /**
     * Sets an image item with a widget.
     *
     * @param index the index
     * @param type the type
     * @param label the label
     * @param widget the widget
     * @param id the id
     */
    public final void setItemWidget(int index, int type, String label, AnimatedSprite widget, int id) {
        setItemImages(index, type, label, null, id);
        this.itemWidgets[index] = widget;
    }

    /**
     * Sets an item as a text entry cell.
     *
     * @param index the index
     * @param align the align
     * @param text the initial text
     * @param label the label
     * @param images the images
     * @param maxChars the max chars
     * @param id the id
     */
    public final void setItemText(int index, int align, String text, String label, Image[] images, int maxChars, int id) {
        // Type 3 marks a text entry item.
        setItemImages(index, 3, label, images, id);
        // The text arrays are allocated with the first text item and shared by later ones.
        if(this.itemTextAlign == null) {
            this.itemTextAlign = new int[this.itemCount];
            this.itemBuffers = new StringBuffer[this.itemCount];
        }
        // For example maxChars 0 still gives a capacity of 2.
        int capacity = Math.max(2, maxChars);
        // paintCell copies any buffer into charBuffer, so it grows to the largest capacity.
        if(this.charBuffer == null || capacity > this.charBuffer.length) {
            this.charBuffer = new char[capacity];
        }
        this.itemBuffers[index] = new StringBuffer(capacity);
        // Codes 2 and 3 are swapped when stored; a stored 3 draws a '+' before the text, and an
        // unknown code leaves 0.
        switch(align) {
            case 0:
                this.itemTextAlign[index] = 0;
                break;
            case 1:
                this.itemTextAlign[index] = 1;
                break;
            case 2:
                this.itemTextAlign[index] = 3;
                break;
            case 3:
                this.itemTextAlign[index] = 2;
                break;
            default:
                break;
        }
        if(text != null) {
            this.itemBuffers[index].append(text);
        }
        if(this.inputFields == null) {
            this.inputFields = new Cursor[this.itemCount];
        }
        // The Cursor is built with the item font current at this call and the unmapped alignment
        // code.
        this.inputFields[index] = new Cursor(this.itemFont, align);
    }

    /**
     * Sets up a text entry item with a widget.
     *
     * @param index the index
     * @param align the align
     * @param text the initial text
     * @param label the label
     * @param widget the widget
     * @param maxChars the max chars
     * @param id the id
     */
    public final void setItemTextWidget(int index, int align, String text, String label, AnimatedSprite widget, int maxChars, int id) {
        setItemText(index, align, text, label, null, maxChars, id);
        this.itemWidgets[index] = widget;
    }

    /**
     * Sets up a field with several options.
     *
     * @param index the index
     * @param label the label
     * @param labelImages the label images
     * @param optionTexts the option texts
     * @param optionImages the option images
     * @param id the id
     */
    public final void setItemOptions(int index, String label, Image[] labelImages, String[] optionTexts, Image[] optionImages, int id) {
        // Type 5 is an option item whose value starts at 0.
        setItemImages(index, 5, label, labelImages, id);
        if(this.itemValues == null) {
            this.itemValues = new int[this.itemCount];
            this.optionCounts = new int[this.itemCount];
        }
        this.itemValues[index] = 0;
        // The count is the larger of the text and image counts, so an option with only an image
        // still counts.
        this.optionCounts[index] = (optionTexts != null ? optionTexts.length : 0);
        if(this.itemOptionTexts == null) {
            this.itemOptionTexts = new String[this.itemCount][];
        }
        this.itemOptionTexts[index] = optionTexts;
        this.optionCounts[index] = Math.max(this.optionCounts[index], (optionImages != null ? optionImages.length : 0));
        if(this.itemOptionImages == null) {
            this.itemOptionImages = new Image[this.itemCount][];
        }
        this.itemOptionImages[index] = optionImages;
        // Allocated so that layout and paint can read a slot for any option item, even when it has
        // no sprite.
        if(this.itemTrailWidgets == null) {
            this.itemTrailWidgets = new AnimatedSprite[this.itemCount];
        }
    }

    /**
     * Sets up a field with several options shown by widgets.
     *
     * @param index the index
     * @param label the label
     * @param labelWidget the label widget
     * @param optionTexts the option texts
     * @param optionWidgets the option widgets
     * @param id the id
     */
    public final void setItemOptionWidgets(int index, String label, AnimatedSprite labelWidget, String[] optionTexts, AnimatedSprite optionWidgets, int id) {
        setItemOptions(index, label, null, optionTexts, null, id);
        // A sprite's frame sets also count as options, one frame set per value.
        this.optionCounts[index] = Math.max(this.optionCounts[index], (optionWidgets != null ? optionWidgets.getFrameSetCount() : 0));
        this.itemWidgets[index] = labelWidget;
        this.itemTrailWidgets[index] = optionWidgets;
    }

    /**
     * Sets up an item made of several columns.
     *
     * @param index the index
     * @param columnWidths the column widths in percent, -1 to fit the content
     * @param columnAligns the column aligns
     * @param multiTexts the cell texts
     */
    public final void setItemSpans(int index, int[] columnWidths, int[] columnAligns, String[] multiTexts) {
        // Type 6 with id -1; multi-column items are not selectable.
        setItemImages(index, 6, null, null, -1);
        if(this.itemSpans == null) {
            this.itemSpans = new int[this.itemCount][];
            this.itemSpanAlign = new int[this.itemCount][];
            this.itemCellTexts = new String[this.itemCount][];
            this.itemCellImages = new Image[this.itemCount][];
        }
        if(this.itemSubWidgets == null) {
            this.itemSubWidgets = new AnimatedSprite[this.itemCount][];
        }
        this.itemSpans[index] = columnWidths;
        this.itemSpanAlign[index] = columnAligns;
        this.itemCellTexts[index] = multiTexts;
        // Cell images are reset; cells are filled from texts here and from sprites in
        // setItemSpansWidgets.
        this.itemCellImages[index] = null;
    }

    /**
     * Sets the item spans widgets.
     *
     * @param index the index
     * @param columnWidths the column widths
     * @param columnAligns the column aligns
     * @param multiTexts the multi texts
     * @param multiWidgets the multi widgets (entries can be <code>null</code>)
     */
    public final void setItemSpansWidgets(int index, int[] columnWidths, int[] columnAligns, String[] multiTexts, AnimatedSprite[] multiWidgets) {
        setItemSpans(index, columnWidths, columnAligns, multiTexts);
        this.itemSubWidgets[index] = multiWidgets;
    }

    /**
     * Adds a submenu.
     *
     * @param index the index
     * @param subMenu the sub menu
     * @param header the header
     */
    public final void setSubMenu(int index, MenuList subMenu, AnimatedSprite header) {
        // Type 7 is selectable, so containers can move between their pages.
        if(this.itemTypes[index] != -1) {
            clearItem(index);
        }
        this.itemTypes[index] = 7;
        if(header != null) {
            // A null header leaves any earlier header in place; itemHeaders exists only for
            // containers.
            this.itemHeaders[index] = header;
        }
        this.subMenus[index] = subMenu;
    }

    /**
     * Clears an item of any assigned UI element.
     *
     * @param index the index
     */
    public final void clearItem(int index) {
        // When the selected item is removed the selection moves to the next selectable item; if
        // that search wraps to a lower index, the previous selectable item is taken instead.
        if(this.itemTypes[index] != -1 && this.selectedIndex == index) {
            this.selectedIndex = nextSelectable(index);
            if(this.selectedIndex < index) {
                this.selectedIndex = previousSelectable(index);
            }
        }
        if(this.itemImages != null) {
            this.itemImages[index] = null;
        }
        if(this.itemOptionImages != null) {
            this.itemOptionImages[index] = null;
        }
        if(this.itemCellImages != null) {
            this.itemCellImages[index] = null;
        }
        if(this.itemWidgets != null && this.itemWidgets[index] != null) {
            // Sprites are released before being dropped.
            this.itemWidgets[index].release();
            this.itemWidgets[index] = null;
        }
        if(this.itemTrailWidgets != null && this.itemTrailWidgets[index] != null) {
            this.itemTrailWidgets[index].release();
            this.itemTrailWidgets[index] = null;
        }
        if(this.itemSubWidgets != null && this.itemSubWidgets[index] != null) {
            for(int i = 0; i < this.itemSubWidgets[index].length; i++) {
                if(this.itemSubWidgets[index][i] != null) {
                    this.itemSubWidgets[index][i].release();
                }
            }
            this.itemSubWidgets[index] = null;
        }
        this.itemLabels[index] = null;
        this.itemLinesText[index] = null;
        this.itemTypes[index] = -1;
        if(this.itemOptionTexts != null) {
            this.itemOptionTexts[index] = null;
        }
        if(this.itemSpans != null) {
            this.itemSpans[index] = null;
            this.itemSpanAlign[index] = null;
            this.itemCellTexts[index] = null;
        }
        if(this.itemColumnWidths != null) {
            this.itemColumnWidths[index] = null;
            this.itemRowHeights[index] = null;
            this.itemWrapped[index] = null;
        }
        if(this.subMenus != null && this.subMenus[index] != null) {
            // Submenus are disposed recursively, releasing their own items.
            this.subMenus[index].dispose();
            this.subMenus[index] = null;
        }
    }

    /**
     * Sets the fonts.
     *
     * @param titleFont the title font
     * @param smallFont the small font
     * @param itemFont the item font
     */
    public final void setFonts(Font2 titleFont, Font2 smallFont, Font2 itemFont) {
        // Null arguments keep the current font and height.
        if(titleFont != null) {
            this.titleFont = titleFont;
            this.titleFontHeight = titleFont.getHeight();
        }
        if(smallFont != null) {
            this.smallFont = smallFont;
            this.lineHeight = smallFont.getHeight();
        }
        if(itemFont != null) {
            this.itemFont = itemFont;
            this.itemFontHeight = itemFont.getHeight();
        }
    }

    /**
     * Gets the preferred width.
     *
     * @param maxWidth the max width
     * @return the preferred width
     */
    public final int getPreferredWidth(int maxWidth) {
        // A measuring layout with unlimited height, which keeps the source texts so that a later
        // real layout can wrap them again.
        layout(maxWidth, Integer.MAX_VALUE, true);
        int width = Math.max(0, this.titleWidth + this.titleIconWidth);
        if (this.listType != 3 && this.listType != 4) {
            int itemW = 0;
            for (int i = 0; i < this.itemCount; i++) {
                itemW = Math.max(itemW, this.itemRects[(i << 2) + 2]);
            }
            // Widest item plus the menu's non-content width; for example menuWidth 200,
            // contentWidth 188 and a widest item of 120 give 132.
            width = Math.max(width, this.menuWidth - (this.contentWidth - itemW));
        } else {
            // Containers ask each submenu for its preferred width within the space left after
            // padding, side arrows and side margins.
            if (this.hasPadding) {
                maxWidth -= 8;
            }
            int arrows = 0;
            if (this.listType == 3) {
                arrows = this.multiSubMenu ? this.leftArrowSpace + this.rightArrowSpace : 0;
            }
            int border = arrows + (this.sidePadding << 1);
            int subWidth = 0;
            for (int i = 0; i < this.itemCount; i++) {
                MenuList subMenu;
                if ((subMenu = this.subMenus[i]) != null) {
                    subWidth = Math.max(subWidth, subMenu.getPreferredWidth(maxWidth - border));
                }
            }
            width = Math.max(width, subWidth + border);
        }
        if (this.hasPadding) {
            // Adds back the 8 pixels that layout removes for padding.
            width += 8;
        }
        return width;
    }

    /**
     * Gets the preferred height.
     *
     * @param maxWidth the max width
     * @param maxHeight the max height
     * @return the preferred height
     */
    public final int getPreferredHeight(int maxWidth, int maxHeight) {
        layout(maxWidth, maxHeight, true);
        int height;
        if (this.listType != 3 && this.listType != 4) {
            // Uses only as much height as the items fill, so short lists ask for less than the
            // maximum.
            int visible = Math.min(this.contentHeight, this.totalHeight);
            if (this.listType == 0) {
                // align to row boundaries
                int row = this.rowHeight;
                // For example 130 pixels with 24 pixel rows becomes 120.
                visible = visible / row * row;
            }
            height = this.menuHeight - (this.contentHeight - visible);
        } else {
            if (this.hasPadding) {
                maxWidth -= 8;
                maxHeight -= 8;
            }
            int arrows = 0;
            if (this.listType == 3) {
                arrows = this.multiSubMenu ? this.leftArrowSpace + this.rightArrowSpace : 0;
            }
            int border = arrows + (this.sidePadding << 1);
            // Containers need the title bar plus the tallest submenu; style 9 side-arrow
            // containers add 4 pixels.
            int top = this.titleBarSize;
            if (this.listType == 3 && this.menuType == 9) {
                top += 4;
            }
            int subHeight = 0;
            for (int i = 0; i < this.itemCount; i++) {
                MenuList subMenu;
                if ((subMenu = this.subMenus[i]) != null) {
                    subHeight = Math.max(subHeight, subMenu.getPreferredHeight(maxWidth - border, maxHeight - top));
                }
            }
            height = subHeight + top;
        }
        if (this.hasPadding) {
            height += 8;
        }
        return height;
    }

    /**
     * Layout.
     *
     * @param width the width
     * @param height the height
     * @param measure true to only measure, keeping the source texts
     */
    final void layout(int width, int height, boolean measure) {
        if (this.hasPadding) {
            // 4 pixels on each side for the frame that paintAt draws around padded menus.
            width -= 8;
            height -= 8;
        }
        this.menuWidth = width;
        this.menuHeight = height;
        // Side arrows and tabs only count as paging controls when more than one submenu is
        // present.
        if (this.listType == 3 || this.listType == 4) {
            int count = 0;
            for (int i = 0; i < this.subMenus.length; i++) {
                count += this.subMenus[i] != null ? 1 : 0;
            }
            this.multiSubMenu = count > 1;
        }
        this.contentX = this.sidePadding;
        this.contentWidth = width - (this.sidePadding << 1);
        // Default arrows are installed whenever a list has none of its own.
        if (this.upArrow == null || this.downArrow == null) {
            setArrows(defaultUpArrow, defaultDownArrow);
        }
        if (this.leftArrow == null || this.downArrow == null) {
            setLeftRightArrows(defaultLeftArrow, defaultRightArrow);
        }
        if (this.listType == 3 && this.multiSubMenu) {
            this.contentWidth -= this.leftArrowSpace + this.rightArrowSpace;
            this.contentX += this.leftArrowSpace;
        }
        // Runs after menuWidth is set, because the title width depends on it.
        layoutTitle(measure);

        int top;
        if (this.hasTitle) {
            top = this.titleBarSize;
        } else {
            // Without a title the content starts below the bottom margin instead of the title bar.
            top = this.bottomPadding;
        }
        this.contentY = top;
        // clipY holds the vertical start given by the parent menu (see the submenu layout below).
        // The content is kept above that limit minus softKeyHeight.
        int bottomLimit = this.clipY + this.clipHeightValue - this.softKeyHeight;
        int bottom = this.menuY + this.menuHeight;
        // Space available when no arrows show: down to the menu bottom less its margin, or to the
        // bottom of the clip area, whichever is nearer.
        int heightNoArrows = Math.min(bottom - this.contentY - this.bottomPadding, bottomLimit - this.contentY);
        // With arrows, space for the up arrow (upArrowSpace) and the down arrow (downArrowSpace) is taken
        // off the usable height.
        int heightWithArrows = Math.min(bottom - this.bottomPadding - this.downArrowSpace, bottomLimit) - this.contentY - this.upArrowSpace;
        // Both heights keep a further 3 pixel margin.
        heightNoArrows -= 3;
        heightWithArrows -= 3;

        // For listType 0 every row shares one icon slot, so this pass finds the largest icon over
        // all items, every sprite frame set and every option image.
        int maxIconW = 0;
        int maxIconH = 0;
        boolean hasTextInput = false;
        boolean hasTextLabel = false;
        boolean hasOptions = false;
        boolean hasSpans = false;
        if (this.listType == 0) {
            for (int i = 0; i < this.itemCount; i++) {
                Image[] images;
                if ((images = this.itemImages[i]) != null) {
                    for (int k = 0; k < images.length; k++) {
                        if (images[k] != null) {
                            maxIconW = Math.max(maxIconW, images[k].getWidth() + 8);
                            maxIconH = Math.max(maxIconH, images[k].getHeight() + 8);
                        }
                    }
                }
                AnimatedSprite widget;
                if ((widget = this.itemWidgets[i]) != null) {
                    for (int k = 0; k < widget.getFrameSetCount(); k++) {
                        // The sprite is stepped through its frame sets because frames can differ
                        // in size.
                        widget.setFrame(k, -1, true);
                        maxIconW = Math.max(maxIconW, widget.getWidth() + 8);
                        maxIconH = Math.max(maxIconH, widget.getHeight() + 8);
                    }
                }
                if (this.itemTypes[i] == 3) {
                    hasTextInput = true;
                    hasTextLabel |= this.itemLabels[i] != null;
                }
                hasOptions |= this.itemTypes[i] == 4 || this.itemTypes[i] == 5;
                if (this.itemTypes[i] == 5) {
                    Image[] optionImages;
                    if ((optionImages = this.itemOptionImages[i]) != null) {
                        for (int k = 0; k < optionImages.length; k++) {
                            if (optionImages[k] != null) {
                                maxIconH = Math.max(maxIconH, optionImages[k].getHeight() + 8);
                            }
                        }
                    }
                    AnimatedSprite trailWidget;
                    if ((trailWidget = this.itemTrailWidgets[i]) != null) {
                        for (int k = 0; k < trailWidget.getFrameSetCount(); k++) {
                            trailWidget.setFrame(k, -1, true);
                            maxIconH = Math.max(maxIconH, trailWidget.getHeight() + 8);
                        }
                    }
                }
            }
        } else if (this.listType == 1) {
            // Text lists only need to know whether any multi-column item needs column arrays.
            for (int i = 0; i < this.itemCount; i++) {
                hasSpans |= this.itemTypes[i] == 6;
            }
        }
        // Geometry arrays are rebuilt on each layout, so every item x starts at 0 unless centred
        // below.
        this.itemRects = new int[this.itemCount << 2];
        this.itemIconWidths = new int[this.itemCount];
        this.itemTextWidths = new int[this.itemCount];
        if (this.listType == 1) {
            this.itemIndentRows = new int[this.itemCount];
        }
        if (hasOptions) {
            this.itemOptionImageWidths = new int[this.itemCount];
            this.itemOptionTextWidths = new int[this.itemCount];
        }
        if (hasSpans) {
            this.itemColumnWidths = new int[this.itemCount][];
            this.itemRowHeights = new int[this.itemCount][];
            this.itemWrapped = new String[this.itemCount][][];
        }
        if (this.listType == 0) {
            // For example icons of 32 pixels (40 with margin) and a 14 pixel font (22 with margin)
            // give 40 pixel rows. With a labelled text entry item and a 12 pixel line height, the
            // cell is 19 pixels and the row grows to at least 19 + 22 = 41.
            this.rowHeight = Math.max(maxIconH, this.itemFontHeight + 8);
            if (hasTextInput) {
                int labelH = 0;
                if (hasTextLabel) {
                    labelH = this.itemFontHeight + 8;
                }
                this.inputCellHeight = this.lineHeight + 7;
                this.rowHeight = Math.max(this.rowHeight, this.inputCellHeight + labelH);
            }
        }
        if (this.listType != 3 && this.listType != 4) {
            for (int i = 0; i < this.itemCount; i++) {
                if (this.itemTypes[i] == 6) {
                    layoutSpans(i, measure);
                    continue;
                }
                int iconW = 0;
                int itemH = 0;
                // Rows share the common icon size; text lists use the item's own first image, or
                // its sprite when it has both.
                if (this.listType == 0) {
                    iconW = maxIconW;
                    itemH = maxIconH;
                } else {
                    if (this.itemImages[i] != null) {
                        iconW = this.itemImages[i][0].getWidth() + 8;
                        itemH = this.itemImages[i][0].getHeight();
                    }
                    if (this.itemWidgets[i] != null) {
                        iconW = this.itemWidgets[i].getWidth() + 8;
                        itemH = this.itemWidgets[i].getHeight();
                    }
                }
                this.itemIconWidths[i] = iconW;
                int itemW = 0;
                // Option items reserve a block at the right for the widest option icon and the
                // widest option text plus 8.
                if (this.itemTypes[i] == 5) {
                    int optionIconW = 0;
                    Image[] optionImages;
                    if ((optionImages = this.itemOptionImages[i]) != null) {
                        for (int k = 0; k < optionImages.length; k++) {
                            if (optionImages[k] != null) {
                                optionIconW = Math.max(optionIconW, optionImages[k].getWidth() + 8);
                            }
                        }
                    }
                    AnimatedSprite trailWidget;
                    if ((trailWidget = this.itemTrailWidgets[i]) != null) {
                        for (int k = 0; k < trailWidget.getFrameSetCount(); k++) {
                            trailWidget.setFrame(k, -1, true);
                            optionIconW = Math.max(optionIconW, trailWidget.getWidth() + 8);
                        }
                    }
                    this.itemOptionImageWidths[i] = optionIconW;
                    int optionTextW = 0;
                    if (this.itemOptionTexts[i] != null) {
                        for (int k = 0; k < this.itemOptionTexts[i].length; k++) {
                            String optionText;
                            if ((optionText = this.itemOptionTexts[i][k]) != null) {
                                optionTextW = Math.max(optionTextW, this.itemFont.stringWidth(optionText));
                            }
                        }
                        optionTextW += 8;
                    }
                    this.itemOptionTextWidths[i] = optionTextW;
                    itemW = optionIconW + optionTextW;
                }
                // text lines beside the icon of a text list are indented
                int indentW = 0;
                int indentRows = 0;
                if (this.listType == 1) {
                    if (this.itemImages[i] != null) {
                        indentW = this.itemImages[i][0].getWidth() + 8;
                        int imageH = this.itemImages[i][0].getHeight();
                        // Rows beside the icon are rounded up; for example a 30 pixel icon with 12
                        // pixel lines gives 3 rows.
                        indentRows = (imageH - 1) / this.lineHeight + 1;
                    }
                    if (this.itemWidgets[i] != null) {
                        indentW = this.itemWidgets[i].getWidth() + 8;
                        int widgetH = this.itemWidgets[i].getHeight();
                        indentRows = (widgetH - 1) / this.lineHeight + 1;
                    }
                    this.itemIndentRows[i] = indentRows;
                }
                if (this.listType == 0) {
                    // Rows place the icon before the text.
                    itemW += iconW;
                }
                String[] lines = this.itemLinesText[i];
                String label;
                if ((label = this.itemLabels[i]) != null) {
                    // The label wraps in the width left after 8 pixels of padding and any icon or
                    // option block already counted.
                    int wrapWidth = this.contentWidth - 8 - itemW;
                    // wrapText reads the font from the static wrapFont and clears it afterwards,
                    // so it must be set right before each call.
                    wrapFont = this.listType == 0 ? this.itemFont : this.smallFont;
                    lines = wrapText(label, wrapWidth, indentW, indentRows, true);
                }
                if (lines != null) {
                    int textW = 0;
                    for (int k = 0; k < lines.length; k++) {
                        String line = lines[k];
                        int lineW;
                        if (this.listType == 0) {
                            lineW = this.itemFont.stringWidth(line);
                        } else {
                            lineW = this.smallFont.stringWidth(line);
                        }
                        if (k < indentRows) {
                            lineW += indentW;
                        }
                        textW = Math.max(textW, lineW);
                    }
                    // The text width is capped by the space left and gets 8 pixels of padding.
                    this.itemTextWidths[i] = Math.min(textW, this.contentWidth - itemW - 8) + 8;
                    itemW += this.itemTextWidths[i];
                    int textH;
                    // A row shows one line at a time (the selected one cycles), while a text item
                    // stacks all its lines.
                    if (this.listType == 0) {
                        textH = this.itemFontHeight + 8;
                    } else {
                        textH = this.lineHeight * lines.length;
                    }
                    itemH = Math.max(itemH, textH);
                    // A full layout drops the label and keeps the wrapped lines; a measuring
                    // layout keeps the label so a later layout can wrap it at another width.
                    if (!measure) {
                        this.itemLabels[i] = null;
                    }
                    this.itemLinesText[i] = lines;
                } else if (this.itemTypes[i] == 3) {
                    itemH = this.inputCellHeight;
                } else if (this.itemImages[i] == null && this.itemWidgets[i] == null) {
                    itemH = 0;
                }
                if (this.listType == 1 && lines == null) {
                    itemW += iconW;
                }
                // A full layout stretches option items across the content so their value sits at
                // the right edge.
                if (!measure && (this.itemTypes[i] == 5 || this.itemTypes[i] == 4)) {
                    itemW = this.contentWidth;
                }
                // Every visible row takes the shared row height.
                if (this.listType == 0 && itemH > 0) {
                    itemH = this.rowHeight;
                }
                this.itemRects[(i << 2) + 2] = itemW;
                this.itemRects[(i << 2) + 3] = itemH;
            }
            if (this.itemLinesText != null) {
                this.maxRows = 0;
                for (int i = 0; i < this.itemLinesText.length; i++) {
                    if (this.itemLinesText[i] != null && this.itemLinesText[i].length > this.maxRows) {
                        this.maxRows = this.itemLinesText[i].length;
                    }
                }
            }
            for (int i = 0; i < this.itemCount; i++) {
                if ((this.alignFlags & 1) != 0) {
                    // Centres the item: half of the spare width, for example (188 - 120) / 2 = 34.
                    this.itemRects[i << 2] = this.contentWidth - this.itemRects[(i << 2) + 2] >> 1;
                }
            }
            // lay out without arrows first, again with arrows if the content does not fit
            boolean withArrows = false;
            // The first pass lays out the list without scroll arrows. A second pass runs only if
            // the content is too tall (and does not wrap-scroll), or if a scroll bar is wanted and
            // at least 3 rows fit. The second pass moves the content below the up-arrow space
            // (upArrowSpace) and always ends the loop.
            do {
                if (withArrows) {
                    this.contentY = top + this.upArrowSpace;
                    this.contentHeight = heightWithArrows;
                    this.centerX = this.menuWidth >> 1;
                    // The arrow centres sit in the middle of the bands reserved above the content
                    // (upArrowSpace) and below it (downArrowSpace).
                    this.upArrowCenterY = this.contentY - this.upArrowSpace + (this.upArrowSpace >> 1);
                    this.downArrowCenterY = this.contentY + this.contentHeight + (this.downArrowSpace >> 1);
                } else {
                    this.contentHeight = heightNoArrows;
                }
                if (this.listType == 1) {
                    // Text lists keep 4 pixels at the top and the bottom of the content area.
                    this.contentY += 4;
                    this.contentHeight -= 8;
                }
                if (this.listType == 1) {
                    // Whole text lines only, so a page never shows half a line.
                    this.pageHeight = this.contentHeight / this.lineHeight * this.lineHeight;
                }
                int itemTop = 0;
                for (int i = 0; i < this.itemCount; i++) {
                    this.itemRects[(i << 2) + 1] = itemTop;
                    itemTop += this.itemRects[(i << 2) + 3];
                    if (this.listType == 1 && itemTop != 0) {
                        // Text list items start on a line boundary: the running bottom is rounded
                        // up to whole lines, for example 30 becomes 36 with 12 pixel lines.
                        itemTop = ((itemTop - 1) / this.lineHeight + 1) * this.lineHeight;
                    }
                }
                if (this.itemCount > 0) {
                    // The bottom of the last item is the total list height.
                    this.totalHeight = this.itemRects[(this.itemCount - 1 << 2) + 1] + this.itemRects[(this.itemCount - 1 << 2) + 3];
                }
                if (withArrows) {
                    withArrows = false;
                } else if (this.totalHeight > this.contentHeight && !this.wrapScroll) {
                    withArrows = true;
                } else if (!measure && this.hasScrollBar) {
                    if (this.listType == 0 && heightWithArrows / this.rowHeight >= 3) {
                        withArrows = true;
                    } else if (this.listType == 1 && heightWithArrows / this.lineHeight >= 3) {
                        withArrows = true;
                    }
                }
            } while (withArrows);
        } else if (!measure) {
            // A full layout of a container places every submenu below the title, passes down the
            // clip area and soft key height, and lays each out at this menu's content width.
            this.contentY = this.titleBarSize;
            this.contentHeight = this.menuHeight - this.titleBarSize;
            int subX = 0;
            int subY = this.contentY;
            int subW = this.menuWidth;
            int subH = this.contentHeight;
            if (this.hasPadding) {
                subX += 4;
                subY += 4;
            }
            // These styles keep 4 pixels free below the submenu.
            if (this.listType == 3 && (this.menuType == 9 || this.menuType == 22 || this.menuType == 11)) {
                subH -= 4;
            }
            for (int i = 0; i < this.itemCount; i++) {
                MenuList subMenu;
                if ((subMenu = this.subMenus[i]) != null) {
                    subMenu.clipXStart = subX;
                    subMenu.clipY = subY;
                    subMenu.clipWidthValue = subW;
                    subMenu.clipHeightValue = subH;
                    subMenu.softKeyHeight = this.softKeyHeight;
                    subMenu.layout(this.contentWidth, subH, false);
                }
            }
        }
        // The rolling list sizes its slots from the first item's sprite at frame set 1, so that
        // item needs a sprite.
        if (this.listType == 101 && this.itemWidgets != null) {
            this.itemWidgets[0].setFrame(1, -1, true);
            this.rollWidgetWidth = this.itemWidgets[0].getWidth();
            this.rollWidgetHeight = this.itemWidgets[0].getHeight();
        }
        if (measure) {
            // Measuring stops here, before the selection, scroll position or pages change.
            return;
        }
        if (this.listType == 0) {
            this.rowsPerPage = this.contentHeight / this.rowHeight;
        }
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }
        // The pair leaves a selectable index, or -1 when nothing is selectable.
        this.selectedIndex = nextSelectable(this.selectedIndex);
        if (this.selectedIndex != -1) {
            this.selectedIndex = previousSelectable(this.selectedIndex);
        }
        // Scrolling starts from the top and is then moved to show the selection.
        this.scrollTop = 0;
        this.pageIndex = 0;
        if (this.selectedIndex != -1) {
            scrollToItem(this.selectedIndex);
        }
        if (this.listType == 1) {
            // split the text into pages without cutting rows or indented text
            Vector pages = new Vector();
            // Each new page starts at pageTop. The scan finds the first item that reaches past the
            // page bottom; a multi-column item moves the bottom up to its last whole row that
            // fits, and an indented text item (type 1 or 10) whose icon rows would be cut starts
            // the next page at its top.
            int pageTop = 0;
            int item = 0;
            while (pageTop < this.totalHeight) {
                pages.addElement(new Integer(pageTop));
                int pageBottom = pageTop + this.pageHeight;
                // An item that ends exactly on the page bottom stops the scan like one that
                // crosses it.
                for (; item < this.itemCount && this.itemRects[(item << 2) + 1] + this.itemRects[(item << 2) + 3] < pageBottom; item++) {}
                // Everything left fits on this page, so there are no more pages.
                if (item == this.itemCount) {
                    break;
                }
                int itemTop = this.itemRects[(item << 2) + 1];
                int type;
                if ((type = this.itemTypes[item]) == 6) {
                    int rowBottom = itemTop + this.itemRects[(item << 2) + 3];
                    int row = this.itemRowHeights[item].length - 1;
                    do {
                        if ((rowBottom -= this.itemRowHeights[item][row]) <= pageBottom) {
                            pageBottom = rowBottom;
                            break;
                        }
                    } while (--row >= 0);
                } else if ((type == 1 || type == 10) && (pageBottom - itemTop) / this.lineHeight < this.itemIndentRows[item]) {
                    pageBottom = itemTop;
                }
                // When no cut point lies below the page start, the page advances by a full page
                // height so the loop still moves on.
                if (pageBottom <= pageTop) {
                    pageTop += this.pageHeight;
                    continue;
                }
                pageTop = pageBottom;
            }
            this.pageTops = new int[pages.size()];
            for (int i = 0; i < this.pageTops.length; i++) {
                this.pageTops[i] = ((Integer) pages.elementAt(i)).intValue();
            }
        }
        // Each option sprite starts on frame set 0 and is advanced by a random time below 2000 ms,
        // so their animations begin at different points.
        if (this.itemTrailWidgets != null) {
            for (int i = 0; i < this.itemCount; i++) {
                if (this.itemTrailWidgets[i] != null) {
                    this.itemTrailWidgets[i].setFrame(0, -1, true);
                    this.itemTrailWidgets[i].advance(Util.random(2000));
                }
            }
        }
        if (this.listType == 0 && this.contentHeight < this.totalHeight) {
            // A scrolling row list centres its whole rows in the leftover height; for example 130
            // pixels with five 24 pixel rows moves the content down by 5.
            this.contentY += this.contentHeight - this.rowsPerPage * this.rowHeight >> 1;
        }
        // Touch coordinates stay unusable until layout(x, y, w, h) or paintAt sets them.
        this.touchX = Integer.MAX_VALUE;
        this.touchY = Integer.MAX_VALUE;
    }

    /**
     * Lays out the title bar.
     *
     * @param measure true to keep the source texts
     */
    private void layoutTitle(boolean measure) {
        if (this.hasTitle) {
            int iconW = 0;
            int iconH = 0;
            if (this.titleImage != null) {
                iconW = this.titleImage.getWidth() + 8;
                iconH = this.titleImage.getHeight();
            }
            // A title sprite takes the place of a title image.
            if (this.titleWidget != null) {
                iconW = this.titleWidget.getWidth() + 8;
                iconH = this.titleWidget.getHeight();
            }
            this.titleIconWidth = iconW;
            int padding;
            if (this.menuType != 9 && this.menuType != 22 && this.menuType != 12 && this.menuType != 13 && this.menuType != 21 && this.menuType != 16) {
                padding = 4;
            } else {
                padding = 3;
            }
            // Framed styles use 3 pixels of padding, others 4; for example a 16 pixel font, a 20
            // pixel icon and padding 4 give a 28 pixel bar.
            this.titleBarSize = Math.max(this.titleFontHeight, iconH) + (padding << 1);
            int usedW = iconW;
            int indent = 0;
            if (this.titleAlign == 0 && this.backgroundLayer != null
                    && (this.backgroundLayer.equals(BorderFrame.getInstance(0)) || this.backgroundLayer.equals(BorderFrame.getInstance(6)))) {
                // Left-aligned titles in frames 0 and 6 lose an eighth of the width; for example
                // 200 pixels gives 25, and the text moves right by half of that, 12.
                indent = this.menuWidth >> 3;
            }
            int availableW = this.menuWidth - indent;
            int wrapWidth = availableW - 8 - iconW;
            if (this.titleText != null) {
                this.titleLines = wrapTextStatic(this.titleText, this.titleFont, wrapWidth);
            }
            if (this.itemTitleTexts != null) {
                for (int i = 0; i < this.itemTitleTexts.length; i++) {
                    if (this.itemTitleTexts[i] != null) {
                        this.itemTitleLines[i] = wrapTextStatic(this.itemTitleTexts[i], this.titleFont, wrapWidth);
                    } else {
                        // Items without their own title show the menu title.
                        this.itemTitleLines[i] = this.titleLines;
                    }
                }
            }
            int textW = 0;
            boolean hasText = false;
            if (this.titleLines != null) {
                for (int i = 0; i < this.titleLines.length; i++) {
                    textW = Math.max(textW, this.titleFont.stringWidth(this.titleLines[i]));
                }
                hasText = true;
                // A full layout drops the source text; measuring keeps it for later layouts.
                if (!measure) {
                    this.titleText = null;
                }
            }
            if (this.itemTitleLines != null) {
                for (int i = 0; i < this.itemTitleLines.length; i++) {
                    if (this.itemTitleLines[i] != null) {
                        for (int k = 0; k < this.itemTitleLines[i].length; k++) {
                            textW = Math.max(textW, this.titleFont.stringWidth(this.itemTitleLines[i][k]));
                        }
                        hasText = true;
                    }
                }
                if (!measure) {
                    this.itemTitleTexts = null;
                }
            }
            if (hasText) {
                if (this.listType == 3 && (this.menuType == 9 || this.menuType == 22 || this.menuType == 21 || this.menuType == 13)) {
                    // These styles give the title the whole width; style 12 gives it thirteen
                    // sixteenths, for example 130 of 160 pixels.
                    this.titleWidth = availableW;
                } else if (this.menuType == 12) {
                    this.titleWidth = availableW * 13 / 16;
                } else {
                    this.titleWidth = Math.min(textW, availableW - usedW - 8) + 8;
                }
                usedW += this.titleWidth;
            } else {
                this.titleWidth = 0;
            }
            this.titleTextX = 0;
            if ((this.titleAlign & 1) != 0) {
                // Centred titles split the unused width evenly on both sides.
                this.titleTextX = availableW - usedW >> 1;
            } else if (indent > 0) {
                this.titleTextX += indent >> 1;
            }
        } else {
            this.titleBarSize = 0;
        }
    }

    /**
     * Lays out an item made of several columns.
     *
     * @param index the index
     * @param measure true to compute the width the cells need
     */
    private void layoutSpans(int index, boolean measure) {
        // Cells sit inside 4 pixels of margin on each side of the content.
        int availableW = this.contentWidth - 8;
        int totalH = 0;
        int[] spans = this.itemSpans[index];
        int columns = spans.length;
        int cells = 0;
        if (this.itemCellTexts[index] != null) {
            cells = this.itemCellTexts[index].length;
        } else if (this.itemCellImages[index] != null) {
            cells = this.itemCellImages[index].length;
        } else if (this.itemSubWidgets[index] != null) {
            cells = this.itemSubWidgets[index].length;
        }
        // Cells are stored row by row, columns at a time; cells beyond the last full row are not
        // laid out.
        int rows = cells / columns;
        int[] widths = new int[columns];
        int[] heights = new int[rows];
        String[][] wrapped = new String[cells][];
        this.itemColumnWidths[index] = widths;
        this.itemRowHeights[index] = heights;
        this.itemWrapped[index] = wrapped;

        // columns with width -1 fit their content
        int remainingW = availableW;
        // Fit columns take their widest text, image or sprite plus 4 pixels, and the rest of the
        // width is left for percentage columns. Text in fit columns is kept as a single line.
        for (int c = 0; c < columns; c++) {
            if (spans[c] == -1) {
                int columnW = 0;
                for (int cell = c; cell < cells; cell += columns) {
                    if (this.itemCellTexts[index] != null && this.itemCellTexts[index][cell] != null) {
                        String text = this.itemCellTexts[index][cell];
                        columnW = Math.max(columnW, this.smallFont.stringWidth(text));
                        wrapped[cell] = new String[]{text};
                    }
                    if (this.itemCellImages[index] != null && this.itemCellImages[index][cell] != null) {
                        columnW = Math.max(columnW, this.itemCellImages[index][cell].getWidth());
                    }
                    if (this.itemSubWidgets[index] != null && this.itemSubWidgets[index][cell] != null) {
                        columnW = Math.max(columnW, this.itemSubWidgets[index][cell].getWidth());
                    }
                }
                columnW += 4;
                widths[c] = columnW;
                remainingW -= columnW;
            }
        }
        // the other columns share the rest in percent
        for (int c = 0; c < columns; c++) {
            if (spans[c] != -1) {
                // For example 180 pixels with a 44 pixel fit column leaves 136, and two 50 percent
                // columns get 68 each.
                widths[c] = remainingW * spans[c] / 100;
            }
        }
        // Rounding leftovers go to the last column, so the columns always add up to the available
        // width; for example 135 split as 67 and 67 gives the last column 68.
        int slack = availableW;
        for (int c = 0; c < columns; c++) {
            slack -= widths[c];
        }
        widths[columns - 1] += slack;

        int cellIndex = 0;
        for (int r = 0; r < rows; r++) {
            int rowH = 0;
            boolean hasText = false;
            for (int c = 0; c < columns; c++, cellIndex++) {
                if (spans[c] != -1) {
                    // Text in percentage columns wraps inside the column less 4 pixels.
                    int textW = widths[c] - 4;
                    if (this.itemCellTexts[index] != null && this.itemCellTexts[index][cellIndex] != null) {
                        String text = this.itemCellTexts[index][cellIndex];
                        this.itemWrapped[index][cellIndex] = wrapTextStatic(text, this.smallFont, textW);
                    }
                }
                // A cell's height comes from its sprite, else its image, else its text lines.
                if (this.itemSubWidgets[index] != null && this.itemSubWidgets[index][cellIndex] != null) {
                    rowH = Math.max(rowH, this.itemSubWidgets[index][cellIndex].getHeight());
                } else if (this.itemCellImages[index] != null && this.itemCellImages[index][cellIndex] != null) {
                    rowH = Math.max(rowH, this.itemCellImages[index][cellIndex].getHeight());
                } else if (this.itemCellTexts[index] != null && this.itemCellTexts[index][cellIndex] != null) {
                    hasText = true;
                    rowH = Math.max(rowH, this.itemWrapped[index][cellIndex].length * this.lineHeight);
                }
            }
            if (hasText) {
                // Rows with text are rounded up to whole lines.
                rowH = ((rowH - 1) / this.lineHeight + 1) * this.lineHeight;
            }
            if (this.menuType == 16) {
                // Style 16 adds a pixel for the separator line that paintItem draws at the bottom
                // of each row.
                rowH++;
            }
            heights[r] = rowH;
            totalH += rowH;
        }
        if (measure) {
            int neededW = 0;
            int measureCell = 0;
            for (int c = 0; c < columns; c++) {
                if (spans[c] != -1) {
                    int columnW = 0;
                    for (int r = 0; r < rows; r++) {
                        // Cells are stored row by row.
                        measureCell = r * columns + c;
                        if (this.itemSubWidgets[index] != null && this.itemSubWidgets[index][measureCell] != null) {
                            columnW = Math.max(columnW, this.itemSubWidgets[index][measureCell].getWidth());
                        } else if (this.itemCellImages[index] != null && this.itemCellImages[index][measureCell] != null) {
                            columnW = Math.max(columnW, this.itemCellImages[index][measureCell].getWidth());
                        } else if (this.itemWrapped[index] != null && this.itemWrapped[index][measureCell] != null) {
                            String[] lines = this.itemWrapped[index][measureCell];
                            for (int k = 0; k < lines.length; k++) {
                                columnW = Math.max(columnW, this.smallFont.stringWidth(lines[k]));
                            }
                        }
                    }
                    columnW += 4;
                    // Finds the smallest total width that still gives every percentage column its
                    // content width, rounding up; for example a column needing 50 pixels at 40
                    // percent gives 125.
                    neededW = Math.max(neededW, (columnW * 100 + spans[c] - 1) / spans[c]);
                }
            }
            int neededSlack = neededW;
            int sumW = 0;
            for (int c = 0; c < columns; c++) {
                if (spans[c] != -1) {
                    // Percentage columns are rebuilt from that total, fit columns keep their
                    // widths, and the rounding rest again goes to the last column.
                    widths[c] = neededW * spans[c] / 100;
                    neededSlack -= widths[c];
                }
                sumW += widths[c];
            }
            widths[columns - 1] += neededSlack;
            availableW = sumW + neededSlack;
        }
        if (!measure) {
            // A full layout drops the cell texts; paintItem draws the wrapped lines in
            // itemWrapped.
            this.itemCellTexts[index] = null;
        }
        // The item width includes the 8 pixels of side margin.
        this.itemRects[(index << 2) + 2] = availableW + 8;
        this.itemRects[(index << 2) + 3] = totalH;
    }

    /**
     * Layout.
     *
     * @param menuX the x position
     * @param menuY the y position
     * @param width the width
     * @param height the height
     */
    public final void layout(int menuX, int menuY, int width, int height) {
        layout(width, height, false);
        this.menuX = menuX;
        this.menuY = menuY;
        // Until the menu is painted, pointer input is taken relative to this position.
        this.touchX = menuX;
        this.touchY = menuY;
    }

    /**
     * Resets the menu when it is shown.
     */
    public final void update() {
        // Registers the keys of the current selection with Platform, restarts the title cycle and
        // returns both arrows to frame set 0.
        resetInputState();
        this.scrollRequest = 0;
        this.titleLineIndex = 0;
        this.titleLineTime = SCROLL_TIME;
        this.upArrow.setFrame(0, -1, true);
        this.downArrow.setFrame(0, -1, true);
    }

    /**
     * Animate.
     *
     * @param deltaTime the elapsed time
     * @return the pending action, or null
     */
    public final int[] updateAnimation(int deltaTime) {
        // Advances every timer and animation by deltaTime, applies pending scrolls and returns an
        // action at most once; containers with a selection return the selected submenu's result
        // instead.
        if(this.backgroundLayer != null) {
            this.backgroundLayer.update(deltaTime);
        }

        if(this.listType == 101) {
            this.rollTimer = Math.min(this.rollTimer + deltaTime, ROLL_TIME);
        }

        if(this.keyHeld && this.keyRepeatTimer > 0) {
            this.keyRepeatTimer -= deltaTime;
        }
        this.blinkTicks += deltaTime;
        this.keyHeld = true;

        // Update text input transitions
        if(this.editMode || this.transitionState == TRANSITION_OUT) {
            switch(this.transitionState) {
                case TRANSITION_IN:
                    this.transitionTime += deltaTime;
                    if(this.transitionTime >= TRANSITION_TIME) {
                        this.transitionY = this.transitionStartY;
                        setTransition(TRANSITION_STABLE);
                    } else {
                        // The slide in is linear from the bottom up; for example with a clip
                        // height of 320, a resting top of 200 and 150 ms gone, the panel top is at
                        // 320 - 150 * 120 / 300 = 260.
                        this.transitionY = this.clipHeightValue - this.transitionTime * (this.clipHeightValue - this.transitionStartY) / TRANSITION_TIME;
                    }
                    break;
                case TRANSITION_OUT:
                    this.transitionTime += deltaTime;
                    if(this.transitionTime >= TRANSITION_TIME) {
                        this.transitionY = this.clipHeightValue;
                        // State 3 is none of the named states. Once edit mode is off and the state
                        // is no longer TRANSITION_OUT, neither this block nor the overlay in
                        // paintAt runs again.
                        setTransition(3);
                    } else {
                        this.transitionY = this.transitionStartY + this.transitionTime * (this.clipHeightValue - this.transitionStartY) / TRANSITION_TIME;
                    }
                    break;
                default:
                    break;
            }
            // The input field sits below the cell on the panel: panel top, cell height and 8
            // pixels.
            this.inputFields[this.editIndex].setPosition(this.transitionY + this.inputCellHeight + 8);
            this.inputFields[this.editIndex].update(deltaTime);
        }

        // Automatic scrolling
        if(this.wrapScroll && this.totalHeight > this.contentHeight) {
            // Wait for timer
            if(this.scrollTimer < SCROLL_TIME) {
                this.scrollTimer += deltaTime;
                if(this.scrollTimer >= SCROLL_TIME && this.scrollReset) {
                    // Notify parent
                    this.actionResult[0] = 2;
                    this.actionPending = true;
                    this.scrollReset = false;
                }
            } else if(this.scrollStep == 1) {
                if(this.scrollTop >= this.totalHeight - this.contentHeight) {
                    this.scrollStep = 2;
                    this.scrollTimer = 0;
                    this.scrollReset = true;
                } else {
                    // Scroll down
                    this.scrollRequest = 1;
                    this.scrollTimer = 0;
                }
            } else if(this.scrollStep == 2) {
                if(this.scrollTop <= 0) {
                    this.scrollStep = 1;
                    this.scrollTimer = 0;
                } else {
                    // Scroll up
                    this.scrollRequest = 2;
                    this.scrollTimer = 0;
                }
            }
        }

        // Perform a pending page scroll
        if(this.scrollRequest != 0 && this.totalHeight > this.contentHeight) {
            if(this.scrollRequest == 2) {
                this.pageIndex = Math.max(0, this.pageIndex - 1);
            } else if(this.scrollRequest == 1) {
                // The page index is clamped to the range of pageTops, which only layout
                // builds, and only for listType 1.
                this.pageIndex = Math.min(this.pageTops.length - 1, this.pageIndex + 1);
            }
            this.scrollTop = this.pageTops[this.pageIndex];
            this.scrollRequest = 0;
        }

        // Cycle title lines
        if(this.hasTitle) {
            if(this.titleWidget != null) {
                this.titleWidget.advance(deltaTime);
            }
            // The selected item's own title lines take the place of the menu title.
            String[] texts = null;
            if(this.titleLines != null) {
                texts = this.titleLines;
            }
            String[] selectedText;
            if(this.itemTitleLines != null && this.selectedIndex != -1 && (selectedText = this.itemTitleLines[this.selectedIndex]) != null) {
                texts = selectedText;
            }
            if(texts != null) {
                this.timeLeft = this.titleLineTime;
                this.frameIndex = this.titleLineIndex;
                advanceScroll(deltaTime, texts.length);
                this.titleLineIndex = this.frameIndex;
                this.titleLineTime = this.timeLeft;
            }
        }

        // Every item sprite, option sprite and cell sprite advances with the frame time.
        for(int i = 0; i < this.itemCount; i++) {
            if(this.itemWidgets[i] != null) {
                this.itemWidgets[i].advance(deltaTime);
            }
            if(this.itemTrailWidgets != null && this.itemTrailWidgets[i] != null) {
                this.itemTrailWidgets[i].advance(deltaTime);
            }
            if(this.itemSubWidgets != null && this.itemSubWidgets[i] != null) {
                for(int j = 0; j < this.itemSubWidgets[i].length; j++) {
                    AnimatedSprite widget;
                    if((widget = this.itemSubWidgets[i][j]) != null) {
                        widget.advance(deltaTime);
                    }
                }
            }
            // Cycle the lines of the selected item
            if(i == this.selectedIndex && this.itemLinesText[i] != null) {
                this.timeLeft = this.itemLineTime;
                this.frameIndex = this.itemLineIndex;
                advanceScroll(deltaTime, this.itemLinesText[i].length);
                this.itemLineIndex = this.frameIndex;
                this.itemLineTime = this.timeLeft;
            }
        }

        // Update scroll arrows
        if(this.listType != 3 && this.listType != 4) {
            this.upArrow.advance(deltaTime);
            this.downArrow.advance(deltaTime);
        }
        if(this.listType == 1) {
            int frame;
            // Text lists show frame set 1 on an arrow while a scroll in its direction is pending, and
            // frame 0 otherwise.
            if((frame = this.scrollRequest == 2 ? 1 : 0) != this.upArrow.findFrameIndex()) {
                this.upArrow.setFrame(frame, -1, true);
            }
            if((frame = this.scrollRequest == 1 ? 1 : 0) != this.downArrow.findFrameIndex()) {
                this.downArrow.setFrame(frame, -1, true);
            }
        } else {
            // Other lists return each arrow to frame set 0 once the one-off animation started by
            // selectNextItem or selectPreviousItem has finished.
            if(this.upArrow.isFinished()) {
                this.upArrow.setFrame(0, -1, true);
            }
            if(this.downArrow.isFinished()) {
                this.downArrow.setFrame(0, -1, true);
            }
        }

        // Side arrows of multi-page containers animate and settle the same way.
        if((this.listType == 3 || this.listType == 4) && this.multiSubMenu && this.leftArrow != null) {
            this.leftArrow.advance(deltaTime);
            if(this.leftArrow.isFinished()) {
                this.leftArrow.setFrame(0, -1, true);
            }
            this.rightArrow.advance(deltaTime);
            if(this.rightArrow.isFinished()) {
                this.rightArrow.setFrame(0, -1, true);
            }
        }

        // Lists, and containers with no selection, report their own pending action; a container
        // with a selection forwards the submenu's result.
        if(this.listType != 3 && this.listType != 4 || this.selectedIndex == -1) {
            if(this.actionPending) {
                this.actionPending = false;
                return this.actionResult;
            }
            return null;
        }
        return this.subMenus[this.selectedIndex].updateAnimation(deltaTime);
    }

    /**
     * Paints the menu at the given position.
     *
     * @param g the graphics
     * @param x the x
     * @param y the y
     */
    public final void paintAt(Graphics g, int x, int y) {
        // The screen size is used as the clip whenever a background layer paints.
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        if(this.hasPadding) {
            // Matches the 4 pixel frame margin that layout removed.
            x += 4;
            y += 4;
        }
        // The caller's clip is saved and restored before returning.
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();
        int titleX = 0;
        int titleY = 0;
        int titleW = 0;
        int titleH = 0;
        int bodyX = x;
        int bodyY = y;
        int bodyW = this.menuWidth;
        int bodyH = this.menuHeight;
        if(this.hasTitle) {
            titleX = x;
            titleY = y;
            titleW = this.menuWidth;
            titleH = this.titleBarSize;
        }
        if(this.listType == 4) {
            // tab headers
            int headersAreaW = this.menuWidth - this.leftArrowSpace - this.rightArrowSpace;
            // Tabs are spread evenly across the width between the arrow spaces and centred; for
            // example 240 pixels with 20 pixel arrow spaces and 4 tabs gives 50 pixel spacing,
            // tabs from x + 20 and the first tab centred at x + 45. The geometry is kept for
            // handlePointer.
            int headerSpacing = headersAreaW / Math.max(this.itemCount, 1);
            int headersW = headerSpacing * this.itemCount;
            int headersX = x + (this.menuWidth - headersW >> 1);
            this.itemSpacing = headerSpacing;
            this.startY = y;
            if(this.itemHeaders != null) {
                int headerX = headersX + (headerSpacing >> 1);
                this.itemStartX = headerX;
                for(int i = 0; i < this.itemCount; i++) {
                    if(this.selectedIndex == i) {
                        this.itemHeaders[i].setFrame(1, -1, false);
                    } else {
                        this.itemHeaders[i].setFrame(0, -1, false);
                    }
                    this.itemHeaders[i].paintFrame(g, headerX, y);
                    headerX += headerSpacing;
                }
            }
            // tab arrows
            if(this.multiSubMenu) {
                // The tab arrows sit at both ends of the row of headers.
                this.leftArrowStartX = headersX;
                this.leftArrowStartY = y;
                this.rightArrowStartX = headersX + headersW;
                this.leftArrow.paintFrame(g, this.leftArrowStartX, this.leftArrowStartY);
                this.rightArrow.paintFrame(g, this.rightArrowStartX, this.leftArrowStartY);
            }
        }
        // title bar background
        if(this.hasTitle && this.hasTitleBar) {
            // A background layer may draw outside the title, so the clip opens to the whole
            // screen; without one the title gets a gradient.
            if(this.backgroundLayer != null) {
                g.setClip(0, 0, screenW, screenH);
                this.backgroundLayer.paint(g, titleX, titleY, titleW, titleH);
            } else {
                g.setClip(titleX, titleY, titleW, titleH);
                fillGradient(g, titleX, titleY, titleW, titleH, this.selectedColor, this.dimColor, 2);
            }
            // The body starts below the title bar.
            bodyY += titleH;
            bodyH -= titleH;
        }
        if(this.isBorder) {
            // The body gets the layer's highlight or a gradient from highlightColor to
            // normalColor.
            if(this.backgroundLayer != null) {
                g.setClip(0, 0, screenW, screenH);
                this.backgroundLayer.paintHighlight(g, bodyX, bodyY, bodyW, bodyH);
            } else {
                g.setClip(bodyX, bodyY, bodyW, bodyH);
                fillGradient(g, bodyX, bodyY, bodyW, bodyH, this.highlightColor, this.normalColor, 3);
            }
        }

        // frame around the menu
        if(this.hasPadding) {
            // The frame also surrounds the title bar, so the body box grows back up over it.
            if(this.hasTitleBar) {
                bodyY -= titleH;
                bodyH += titleH;
            }
            int frameX = bodyX - 4;
            int frameY = bodyY - 4;
            int frameW = bodyW + 8;
            int frameH = bodyH + 8;
            int fx = g.getClipX();
            int fy = g.getClipY();
            int fw = g.getClipWidth();
            int fh = g.getClipHeight();
            g.setClip(frameX, frameY, frameW, frameH);
            // Four one-pixel rings: the first, second and fourth from the outside are blue and the
            // third uses highlightColor.
            g.setColor(0x0000FF);
            g.drawRect(frameX, frameY, frameW - 1, frameH - 1);
            g.drawRect(frameX + 1, frameY + 1, frameW - 3, frameH - 3);
            g.drawRect(frameX + 3, frameY + 3, frameW - 7, frameH - 7);
            g.setColor(this.highlightColor);
            g.drawRect(frameX + 2, frameY + 2, frameW - 5, frameH - 5);
            g.setClip(fx, fy, fw, fh);
        }

        // title
        int bodyTop = y;
        if(this.hasTitle) {
            int textX = titleX + this.titleTextX;
            g.setClip(textX, titleY, titleW, this.titleBarSize);
            if(this.menuType == 16) {
                // Style 16 insets the title by an eighth of the bar height.
                paintTitle(g, textX + this.titleBarSize / 8, titleY + this.titleBarSize / 8, titleH);
            } else {
                paintTitle(g, textX, titleY, titleH);
            }
            bodyTop += this.titleBarSize;
        }

        // content
        g.setClip(x, bodyTop, this.menuWidth, this.menuHeight - this.titleBarSize);

        // center list if possible
        if((this.alignFlags & 2) != 0 && this.totalHeight < this.contentHeight && this.listType != 3 && this.listType != 4) {
            // For example a 200 pixel content area with 120 pixels of items moves the list down by
            // 40.
            y += this.contentHeight - this.totalHeight >> 1;
        }

        if(this.listType == 101) {
            // rolling list of widgets with the label of the selected one below
            if(this.selectedIndex != -1) {
                int step = 8 + this.rollWidgetWidth;
                int viewW = step * 3 - 8;
                g.setClip(0, 0, bodyW, bodyH);
                // Item indices become slot positions by skipping items without a sprite before
                // them.
                int focusPos = this.selectedIndex;
                int fromPos = this.rollFrom;
                for(int i = 0; i < this.itemCount; i++) {
                    if(this.itemWidgets[i] == null) {
                        if(i < this.selectedIndex) {
                            focusPos--;
                        }
                        if(i < this.rollFrom) {
                            fromPos--;
                        }
                    }
                }
                int labelY = bodyH - this.rollWidgetHeight;
                // slotX is where slot 0 goes so the current slot lands in the middle, sliding from
                // the old slot to the new one over ROLL_TIME. For example with 48 pixel steps,
                // slots 2 to 3 and 150 ms gone, slot 0 is 96 + 24 = 120 pixels left of centre.
                int slotX = (bodyW >> 1) - (fromPos * step + (focusPos - fromPos) * step * this.rollTimer / ROLL_TIME);

                // bouncing arrow
                if(this.rollTimer < ROLL_TIME) {
                    // While rolling, the arrow on the side of the movement shows frame set 1.
                    if(fromPos < focusPos) {
                        this.rightArrow.setFrame(1, -1, true);
                    } else {
                        this.leftArrow.setFrame(1, -1, true);
                    }
                } else {
                    this.leftArrow.setFrame(0, -1, true);
                    this.rightArrow.setFrame(0, -1, true);
                }
                // The view is three slots wide and the arrows sit 8 pixels outside it; their
                // positions are kept for handlePointer.
                int viewX = bodyW - viewW >> 1;
                this.leftArrowX = viewX - 8;
                this.arrowY = labelY + (this.rollWidgetHeight >> 1);
                this.rightArrowX = viewX + viewW + 8;
                this.leftArrow.paintFrame(g, this.leftArrowX, this.arrowY);
                this.rightArrow.paintFrame(g, this.rightArrowX, this.arrowY);

                g.setClip(viewX, 0, viewW, bodyH);
                for(int i = 0; i < this.itemCount; i++) {
                    if(this.itemWidgets != null) {
                        int frame;
                        // Frame set 1 marks the selected sprite, 0 the others and 2 any non-zero
                        // state.
                        if(this.itemStates[i] == 0) {
                            frame = this.selectedIndex == i ? 1 : 0;
                        } else {
                            frame = 2;
                        }
                        if(this.itemWidgets[i] != null) {
                            if(frame != this.itemWidgets[i].findFrameIndex()) {
                                this.itemWidgets[i].setFrame(frame, -1, true);
                            }
                            if(this.selectedIndex == i) {
                                // The selected sprite's position is kept as the tap target for
                                // activation.
                                this.itemX = slotX;
                            }
                            this.itemY = labelY + (this.rollWidgetHeight >> 1);
                            this.itemWidgets[i].paintFrame(g, slotX, this.itemY);
                            slotX += step;
                        }
                    }
                }

                // label of the selected item
                g.setClip(0, 0, bodyW, bodyH);
                int lineY = labelY - 1;
                // The label of the selected item is drawn centred below the rolling row.
                for(int k = 0; k < this.itemLinesText[this.selectedIndex].length; k++) {
                    this.itemFont.drawString(g, this.itemLinesText[this.selectedIndex][k], bodyW / 2, lineY, 33);
                    lineY += this.lineHeight;
                }
            }
        } else if(this.listType == 0) {
            for(int i = 0; i < this.itemCount; i++) {
                int printX = x + this.contentX + this.itemRects[i << 2];
                int printY = this.itemRects[(i << 2) + 1] - this.scrollTop;
                int itemAreaW = this.itemRects[(i << 2) + 2];
                int itemAreaH = this.itemRects[(i << 2) + 3];
                // Rows are drawn only when entirely inside the visible area; partly visible rows
                // are skipped.
                if(printY >= 0 && printY + itemAreaH <= this.contentHeight) {
                    printY += y + this.contentY;
                    g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.contentHeight);
                    paintItem(g, i, printX, printY, itemAreaW, itemAreaH, x);
                }
            }
        } else if(this.listType == 1) {
            for(int i = 0; i < this.itemCount; i++) {
                int printX = this.contentX + this.itemRects[i << 2];
                int printY = this.contentY + this.itemRects[(i << 2) + 1] - this.scrollTop;
                int itemAreaW = this.itemRects[(i << 2) + 2];
                int itemAreaH = this.itemRects[(i << 2) + 3];
                // Text items touching the visible band are drawn, clipped to the content area.
                if(printY + itemAreaH >= this.contentY && printY < this.contentY + this.contentHeight) {
                    g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.contentHeight);
                    paintItem(g, i, x + printX, y + printY, itemAreaW, itemAreaH, x);
                }
            }
        } else if(this.listType == 3 || this.listType == 4) {
            if(this.selectedIndex != -1) {
                // Only the selected submenu is painted, inside this menu's content area.
                MenuList list = this.subMenus[this.selectedIndex];
                g.setClip(x + this.contentX, y + this.contentY, this.contentWidth, this.contentHeight);
                list.paintAt(g, x + this.contentX, y + this.contentY);
            }
            if(this.multiSubMenu && this.listType == 3) {
                // next/prev arrows beside the content
                g.setClip(x + this.contentX - this.leftArrowSpace, y + this.contentY, this.contentWidth + this.leftArrowSpace + this.rightArrowSpace, this.contentHeight);
                int lx = x + this.contentX - this.leftArrowSpace + (this.leftArrowSpace >> 1);
                int rx = x + this.contentX + this.contentWidth + this.rightArrowSpace - this.leftArrowSpace + (this.leftArrowSpace >> 1);
                int cy = y + this.contentY + (this.contentHeight >> 1);
                int leftX = lx - (this.leftArrow.getWidth() >> 1);
                int leftY = cy - (this.leftArrow.getHeight() >> 1);
                this.leftArrow.paintFrame(g, leftX + this.leftArrow.getOriginX(), leftY + this.leftArrow.getOriginY());
                int rightX = rx - (this.rightArrow.getWidth() >> 1);
                int rightY = cy - (this.rightArrow.getHeight() >> 1);
                this.rightArrow.paintFrame(g, rightX + this.rightArrow.getOriginX(), rightY + this.rightArrow.getOriginY());
            }
        }

        // Display up/down arrows
        if(!this.wrapScroll && this.listType != 101 && this.listType != 3 && this.listType != 4) {
            // An arrow shows when there is more content in its direction or while its frame set 1
            // is active; the caller's clip is restored so it can sit outside the content.
            boolean up = this.scrollTop > 0;
            boolean down = this.scrollTop + this.contentHeight < this.totalHeight;
            up |= this.upArrow.findFrameIndex() == 1;
            down |= this.downArrow.findFrameIndex() == 1;
            if(up) {
                int arrowX = x + this.centerX - (this.upArrow.getWidth() >> 1);
                int arrowTop = y + this.upArrowCenterY - (this.upArrow.getHeight() >> 1);
                g.setClip(sx, sy, sw, sh);
                this.upArrow.paintFrame(g, arrowX + this.upArrow.getOriginX(), arrowTop + this.upArrow.getOriginY());
            }
            if(down) {
                int arrowX = x + this.centerX - (this.downArrow.getWidth() >> 1);
                int arrowTop = y + this.downArrowCenterY - (this.downArrow.getHeight() >> 1);
                g.setClip(sx, sy, sw, sh);
                this.downArrow.paintFrame(g, arrowX + this.downArrow.getOriginX(), arrowTop + this.downArrow.getOriginY());
            }
        }

        g.setClip(sx, sy, sw, sh);

        // text input overlay
        if(this.editMode || this.transitionState == TRANSITION_OUT) {
            int alpha = 0;
            if(this.transitionState == TRANSITION_IN) {
                // The dim level ramps from 0 to 75 while sliding in, back to 0 while sliding out,
                // and stays 75 at rest; halfway through a slide in it is 37.
                alpha = this.transitionTime * 75 / TRANSITION_TIME;
            } else if(this.transitionState == TRANSITION_OUT) {
                alpha = 75 - this.transitionTime * 75 / TRANSITION_TIME;
            } else if(this.transitionState == TRANSITION_STABLE) {
                alpha = 75;
            }
            Util.fillAlpha(g, 0, 0, this.clipWidthValue, this.clipHeightValue, 0, alpha);

            // sliding white background
            g.setColor(0xFFFFFF);
            // A white panel fills from its current top to the bottom, with the edited cell 4
            // pixels below its top and the Cursor drawn over it.
            g.fillRect(0, this.transitionY, this.clipWidthValue, this.clipHeightValue - this.transitionY);
            paintCell(g, this.editIndex, 0, this.transitionY + 4, this.clipWidthValue - 12, this.inputCellHeight);

            this.inputFields[this.editIndex].paint(g);
        }
        // The paint position becomes the origin for pointer input.
        this.touchX = x;
        this.touchY = y;
    }

    /**
     * Paint.
     *
     * @param g the g
     */
    public final void paint(Graphics g) {
        paintAt(g, this.menuX, this.menuY);
    }

    /**
     * Registers key event.
     *
     * @param key the key
     * @param action the action
     */
    public final void handleKey(int key, int action) {
        // Pass key to submenu
        if(this.listType == 3 || this.listType == 4) {
            boolean local = true;
            // With several pages, game actions 52 and 54 switch to the previous or next selectable
            // page; every other key goes to the selected submenu.
            if(this.multiSubMenu && action == 0) {
                int gameKey = Platform.getKeyAction(key);
                // Switch selected top-level menu item
                if(gameKey == 52) {
                    int newIndex = previousSelectable(this.selectedIndex);
                    if(newIndex != -1) {
                        scrollToItem(newIndex);
                        resetInputState();
                    }
                    this.leftArrow.setFrame(1, 1, true);
                    local = false;
                } else if(gameKey == 54) {
                    int newIndex = nextSelectable(this.selectedIndex);
                    if(newIndex != -1) {
                        scrollToItem(newIndex);
                        resetInputState();
                    }
                    this.rightArrow.setFrame(1, 1, true);
                    local = false;
                }
            }
            // Keys the container does not use end here, so it posts no result of its own while a
            // page is selected.
            if(this.selectedIndex != -1 && local) {
                this.subMenus[this.selectedIndex].handleKey(key, action);
                return;
            }
        }

        // Result -1 means nothing happened, 0 reports a key code and 1 reports the activated
        // item's id.
        int result = -1;
        // New input is ignored until updateAnimation has handed out the previous action.
        if(!this.actionPending) {
            switch(action) {
                case 0: {
                    // Action 0 works on game actions from Platform.getKeyAction; action 3 compares
                    // raw key codes.
                    int gameKey = Platform.getKeyAction(key);
                    // Pass key to cell if currently being edited
                    if(this.editMode) {
                        char[] entry;
                        // The Cursor returns the characters a key stands for, or null when the key
                        // is not a text key.
                        if((entry = this.inputFields[this.selectedIndex].handleKey(key, action)) != null) {
                            // The same key again within 750 ms cycles the character before the
                            // cursor; for example a key giving a, b and c enters a, then b, then
                            // c, then a again.
                            if(key == this.lastKey && this.keyRepeatTimer > 0 && entry.length > 1) {
                                // Cycle multi-letter entry
                                this.letterIndex++;
                                if(this.letterIndex >= entry.length) {
                                    this.letterIndex = 0;
                                }
                                this.itemBuffers[this.selectedIndex].setCharAt(this.editPos - 1, entry[this.letterIndex]);
                            } else if(this.itemBuffers[this.selectedIndex].length() < this.itemBuffers[this.selectedIndex].capacity()) {
                                this.letterIndex = 0;
                                this.itemBuffers[this.selectedIndex].insert(this.editPos, entry[this.letterIndex]);
                                this.editPos++;
                            }
                            this.keyRepeatTimer = 750;
                            this.keyHeld = false;
                            this.lastKey = key;
                        } else if(gameKey == 52) {
                            // Actions 52 and 54 move the cursor within the text.
                            this.editPos = Math.max(this.editPos - 1, 0);
                        } else if(gameKey == 54) {
                            this.editPos = Math.min(this.editPos + 1, this.itemBuffers[this.selectedIndex].length());
                        } else if(gameKey == 53) {
                            // Stop editing
                            setEditMode(!this.editMode);
                            if(!this.editMode) {
                                result = 1;
                            }
                        } else if(key == -8 && this.editPos > 0) {
                            this.itemBuffers[this.selectedIndex].deleteCharAt(--this.editPos);
                        }
                        break;
                    }
                    // Left and right change the option of the selected item
                    if(this.listType == 0 && this.selectedIndex != -1 && (this.itemTypes[this.selectedIndex] == 4 || this.itemTypes[this.selectedIndex] == 5) && this.itemStates[this.selectedIndex] != 1) {
                        int prevValue = this.itemValues[this.selectedIndex];
                        if(gameKey == 52) {
                            this.itemValues[this.selectedIndex]--;
                        } else if(gameKey == 54) {
                            this.itemValues[this.selectedIndex]++;
                        }
                        // Adding the count before the modulo wraps both ways; for example value 0
                        // stepped back with 3 options gives (-1 + 3) % 3 = 2. A result is posted
                        // only when the value changed.
                        this.itemValues[this.selectedIndex] = (this.itemValues[this.selectedIndex] + this.optionCounts[this.selectedIndex]) % this.optionCounts[this.selectedIndex];
                        if(this.itemValues[this.selectedIndex] != prevValue) {
                            result = 1;
                        }
                    }
                    if(gameKey == 53) {
                        // Lists other than rows and the rolling list report the select key, the
                        // item's own or the default, as result 0 when one is set.
                        if(this.listType != 0 && this.listType != 101) {
                            // Use the key associated with this item, or the default key
                            if(this.itemKeyCodes != null && this.selectedIndex >= 0 && this.selectedIndex < this.itemKeyCodes.length && this.itemKeyCodes[this.selectedIndex][0] != -2) {
                                key = this.itemKeyCodes[this.selectedIndex][0];
                            } else {
                                key = this.scrollDirection[0];
                            }
                            if(key != -1) {
                                result = 0;
                            }
                        } else if(this.selectedIndex != -1 && this.itemStates[this.selectedIndex] != 1) {
                            // In rows and the rolling list action 53 activates: plain items post
                            // their id, option items step to their next value, text items toggle
                            // editing.
                            if(this.itemTypes[this.selectedIndex] == 0) {
                                result = 1;
                            } else if(this.itemTypes[this.selectedIndex] == 5 || this.itemTypes[this.selectedIndex] == 4) {
                                this.itemValues[this.selectedIndex] = (this.itemValues[this.selectedIndex] + 1) % this.optionCounts[this.selectedIndex];
                                result = 1;
                            } else if(this.itemTypes[this.selectedIndex] == 3) {
                                setEditMode(!this.editMode);
                                if(!this.editMode) {
                                    result = 1;
                                }
                            }
                        }
                    } else if(gameKey == 50 && this.listType != 101 || this.listType == 101 && gameKey == 52 && this.rollTimer >= ROLL_TIME) {
                        // Scroll up
                        if(this.listType == 101) {
                            startRoll();
                        }
                        if(this.listType != 0 && this.listType != 101) {
                            // A text list only requests a page scroll, which updateAnimation
                            // carries out.
                            if(this.listType == 1) {
                                this.scrollRequest = 2;
                            }
                        } else {
                            selectPreviousItem();
                        }
                    } else if(gameKey == 56 && this.listType != 101 || this.listType == 101 && gameKey == 54 && this.rollTimer >= ROLL_TIME) {
                        // Scroll down
                        if(this.listType == 101) {
                            startRoll();
                        }
                        if(this.listType != 0 && this.listType != 101) {
                            if(this.listType == 1) {
                                this.scrollRequest = 1;
                            }
                        } else {
                            selectNextItem();
                        }
                    }
                    break;
                }
                case 3:
                    // In other lists every raw key becomes result 0.
                    if(this.listType != 0 && this.listType != 101) {
                        result = 0;
                        break;
                    }
                    // The item's back code or the default back code posts result 0 with the key.
                    if(this.selectedIndex != -1 && key == this.itemKeyCodes[this.selectedIndex][1] || key == this.scrollDirection[1]) {
                        result = 0;
                    }
                    if(this.selectedIndex != -1 && this.itemStates[this.selectedIndex] != 1) {
                        // Raw key 3 starts editing a text item, key 1 ends editing and posts
                        // result 1, and key 8 deletes before the cursor.
                        if(key == 3 && this.itemTypes[this.selectedIndex] == 3) {
                            setEditMode(true);
                        } else if(key == 1 && this.editMode) {
                            setEditMode(false);
                            result = 1;
                        } else if(key == 8 && this.editMode && this.editPos > 0) {
                            this.itemBuffers[this.selectedIndex].deleteCharAt(--this.editPos);
                        }
                        // The select code steps option items and posts the item id.
                        if(this.selectedIndex != -1 && key == this.itemKeyCodes[this.selectedIndex][0] || key == this.scrollDirection[0]) {
                            // increment selector option
                            if(this.itemTypes[this.selectedIndex] == 4 || this.itemTypes[this.selectedIndex] == 5) {
                                this.itemValues[this.selectedIndex] = (this.itemValues[this.selectedIndex] + 1) % this.optionCounts[this.selectedIndex];
                            }
                            result = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if(result != -1) {
            this.actionPending = true;
            this.actionResult[0] = result;
            if(result == 1) {
                // Item results carry the item id, key results the key code.
                this.actionResult[1] = this.itemIds[this.selectedIndex];
                return;
            }
            this.actionResult[1] = key;
        }
    }

    /**
     * Selects the next selectable item.
     */
    private void selectNextItem() {
        int newIndex;
        if((newIndex = nextSelectable(this.selectedIndex)) != -1) {
            scrollToItem(newIndex);
            // The down arrow plays its frame set 1 only when content remains below the new
            // position; resetInputState then registers the new item's keys.
            if(this.scrollTop + this.contentHeight < this.totalHeight) {
                this.downArrow.setFrame(1, 1, true);
            }
            resetInputState();
        }
    }

    /**
     * Selects the previous selectable item.
     */
    private void selectPreviousItem() {
        int newIndex;
        if((newIndex = previousSelectable(this.selectedIndex)) != -1) {
            scrollToItem(newIndex);
            if(this.scrollTop > 0) {
                this.upArrow.setFrame(1, 1, true);
            }
            resetInputState();
        }
    }

    /**
     * Starts rolling from the selected item.
     */
    private void startRoll() {
        // The roll starts from the current selection and restarts the timer that paintAt uses to
        // slide the row.
        this.rollFrom = this.selectedIndex;
        this.rollTimer = 0;
    }

    /**
     * Registers pointer event.
     *
     * @param x the x
     * @param y the y
     * @param subaction the subaction
     */
    public final void handlePointer(int x, int y, int subaction) {
        // Touch points are made relative to where the menu was last painted.
        int relX = x - this.touchX;
        int relY = y - this.touchY;

        if(this.listType == 3 || this.listType == 4) {
            int current;
            if(this.multiSubMenu && subaction == 0 && (current = this.selectedIndex) != -1) {
                int leftX = 0;
                int rightX = 0;
                int arrowTop = 0;
                int px = relX;
                int py = relY;
                if(this.listType == 3) {
                    // Side arrow boxes are rebuilt from the content geometry in menu-relative
                    // coordinates.
                    int lx = this.contentX - this.leftArrowSpace + (this.leftArrowSpace >> 1);
                    int rx = this.contentX + this.contentWidth + this.rightArrowSpace - (this.leftArrowSpace >> 1);
                    int cy = this.contentY + (this.contentHeight >> 1);
                    leftX = lx - (this.leftArrow.getWidth() >> 1);
                    arrowTop = cy - (this.leftArrow.getHeight() >> 1);
                    rightX = rx - (this.rightArrow.getWidth() >> 1);
                } else if(this.listType == 4) {
                    // Tab geometry was stored by paintAt in absolute coordinates, so the absolute
                    // touch point is used instead.
                    px = relX + this.touchX;
                    py = relY + this.touchY;
                    leftX = this.leftArrowStartX - this.leftArrow.getOriginX();
                    rightX = this.rightArrowStartX - this.rightArrow.getOriginX();
                    arrowTop = this.leftArrowStartY - this.leftArrow.getOriginY();
                }
                int lw = this.leftArrow.getWidth();
                int lh = this.leftArrow.getHeight();
                int rw = this.rightArrow.getWidth();
                int rh = this.rightArrow.getHeight();
                if(px >= leftX && px <= leftX + lw && py >= arrowTop && py <= arrowTop + lh) {
                    int newIndex;
                    if((newIndex = previousSelectable(this.selectedIndex)) != -1) {
                        scrollToItem(newIndex);
                        resetInputState();
                    }
                    this.leftArrow.setFrame(1, 1, true);
                }
                if(px >= rightX && px <= rightX + rw && py >= arrowTop && py <= arrowTop + rh) {
                    int newIndex;
                    if((newIndex = nextSelectable(this.selectedIndex)) != -1) {
                        scrollToItem(newIndex);
                        resetInputState();
                    }
                    this.rightArrow.setFrame(1, 1, true);
                }
                if(this.listType == 4) {
                    AnimatedSprite header = this.itemHeaders[current];
                    int headerX = this.itemStartX - header.getOriginX();
                    int headersW = (this.itemCount - 1) * this.itemSpacing;
                    int headerY = this.startY - header.getOriginY();
                    int headerW = header.getWidth();
                    int headerH = header.getHeight();
                    if(px >= headerX && px <= headerX + headersW + headerW && py >= headerY && py <= headerY + headerH) {
                        // Select the touched tab
                        this.selectedIndex = (px - headerX) / this.itemSpacing;
                        if(this.selectedIndex != -1) {
                            this.subMenus[this.selectedIndex].scrollToItem(0);
                            scrollToItem(this.selectedIndex);
                            resetInputState();
                        }
                        this.rightArrow.setFrame(1, 1, true);
                    }
                }
            }
            if(this.selectedIndex != -1) {
                // The touch then goes to the selected page with absolute coordinates, and the
                // container does no more.
                this.subMenus[this.selectedIndex].handlePointer(relX + this.touchX, relY + this.touchY, subaction);
                return;
            }
        }

        if(subaction == 0) {
            // Subaction 0 handles a touch; subaction 1 only cancels a pending page scroll.
            if(this.editMode) {
                // pass to text entry
                char[] entry;
                // Every character the Cursor returns is inserted at the cursor until the buffer is
                // full.
                if((entry = this.inputFields[this.selectedIndex].handlePointer(relX + this.touchX, relY + this.touchY, subaction)) != null) {
                    for(int i = 0; i < entry.length; i++) {
                        if(this.itemBuffers[this.selectedIndex].length() < this.itemBuffers[this.selectedIndex].capacity()) {
                            this.letterIndex = 0;
                            this.itemBuffers[this.selectedIndex].insert(this.editPos, entry[i]);
                            this.editPos++;
                        }
                    }
                }
            } else {
                // Scroll by touching up and down arrows
                if(this.totalHeight > this.contentHeight) {
                    // Each arrow's hit box extends 15 pixels beyond its frame on every side; rows
                    // move the selection and text lists request a page scroll.
                    if(relX >= this.centerX - (this.upArrow.getWidth() >> 1) - 15 && relX < this.centerX + (this.upArrow.getWidth() >> 1) + 15
                            && relY >= this.upArrowCenterY - (this.upArrow.getHeight() >> 1) - 15 && relY < this.upArrowCenterY + (this.upArrow.getHeight() >> 1) + 15) {
                        if(this.listType == 0) {
                            selectPreviousItem();
                        } else {
                            this.scrollRequest = 2;
                        }
                    }
                    if(relX >= this.centerX - (this.downArrow.getWidth() >> 1) - 15 && relX < this.centerX + (this.downArrow.getWidth() >> 1) + 15
                            && relY >= this.downArrowCenterY - (this.downArrow.getHeight() >> 1) - 15 && relY < this.downArrowCenterY + (this.downArrow.getHeight() >> 1) + 15) {
                        if(this.listType == 0) {
                            selectNextItem();
                        } else {
                            this.scrollRequest = 1;
                        }
                    }
                }

                // Select items by touching them
                if(this.listType == 0) {
                    int cx = relX - this.contentX;
                    int cy = relY - this.contentY;
                    if(cx >= 0 && cx < this.contentWidth && cy >= 0 && cy < this.contentHeight) {
                        int listY = cy + this.scrollTop;
                        for(int i = 0; i < this.itemCount; i++) {
                            int itemTop = this.itemRects[(i << 2) + 1];
                            int itemH = this.itemRects[(i << 2) + 3];
                            // Only fully visible items respond: a touch on the selected item
                            // activates it, a touch on another item selects it. A text item starts
                            // editing and posts nothing.
                            if(itemTop >= this.scrollTop && itemTop + itemH <= this.contentHeight + this.scrollTop && listY >= itemTop && listY < itemTop + itemH) {
                                if(this.selectedIndex == i) {
                                    // Activate current item
                                    boolean resolved = false;
                                    if(this.itemTypes[i] == 0) {
                                        resolved = true;
                                    } else if(this.itemTypes[i] != 5 && this.itemTypes[i] != 4) {
                                        if(this.itemTypes[i] == 3) {
                                            setEditMode(true);
                                        }
                                    } else {
                                        this.itemValues[i] = (this.itemValues[i] + 1) % this.optionCounts[i];
                                        resolved = true;
                                    }
                                    if(resolved) {
                                        this.actionPending = true;
                                        this.actionResult[0] = 1;
                                        this.actionResult[1] = this.itemIds[i];
                                    }
                                } else {
                                    // Only select an unselected item
                                    scrollToItem(i);
                                    resetInputState();
                                }
                            }
                        }
                    }
                }

                if(this.listType == 101) {
                    int leftX = this.leftArrowX - this.leftArrow.getOriginX();
                    int leftW = this.leftArrow.getWidth();
                    int leftH = this.leftArrow.getHeight();
                    int rightX = this.rightArrowX - this.rightArrow.getOriginX();
                    int rightW = this.rightArrow.getWidth();
                    int rightH = this.rightArrow.getHeight();
                    int arrowTop = this.arrowY - this.leftArrow.getOriginY();
                    int widgetX = this.itemX - this.itemWidgets[this.selectedIndex].getOriginX();
                    int widgetY = this.itemY - this.itemWidgets[this.selectedIndex].getOriginY();
                    int widgetW = this.itemWidgets[this.selectedIndex].getWidth();
                    int widgetH = this.itemWidgets[this.selectedIndex].getHeight();

                    // Select previous item
                    int leftEnd;
                    // The touch zone for going back spans from the left arrow up to 4 pixels
                    // before the selected sprite when a selectable item lies at a lower index,
                    // otherwise just the arrow; the forward zone mirrors it.
                    if(previousSelectable(this.selectedIndex) < this.selectedIndex) {
                        leftEnd = widgetX - 4;
                    } else {
                        leftEnd = leftX + leftW;
                    }
                    if(relX >= leftX && relX <= leftEnd && relY >= arrowTop && relY <= arrowTop + leftH && this.rollTimer >= ROLL_TIME) {
                        if(this.listType == 101) {
                            startRoll();
                        }
                        selectPreviousItem();
                    }
                    // Select next item
                    int rightStart;
                    if(nextSelectable(this.selectedIndex) > this.selectedIndex) {
                        rightStart = widgetX + widgetW + 4;
                    } else {
                        rightStart = rightX;
                    }
                    if(relX >= rightStart && relX <= rightX + rightW && relY >= arrowTop && relY <= arrowTop + rightH && this.rollTimer >= ROLL_TIME) {
                        if(this.listType == 101) {
                            startRoll();
                        }
                        selectNextItem();
                    }
                    // Activate the selected item
                    if(relX >= widgetX && relX <= widgetX + widgetW && relY >= widgetY && relY <= widgetY + widgetH && this.selectedIndex != -1) {
                        boolean resolved = false;
                        if(this.itemStates[this.selectedIndex] != 1) {
                            if(this.itemTypes[this.selectedIndex] == 0) {
                                resolved = true;
                            }
                            if(resolved) {
                                this.actionPending = true;
                                this.actionResult[0] = 1;
                                this.actionResult[1] = this.itemIds[this.selectedIndex];
                                return;
                            }
                        }
                    }
                }
            }
        } else if(subaction == 1) {
            this.scrollRequest = 0;
        }
    }

    /**
     * Scroll to item.
     *
     * @param index the index
     */
    public final void scrollToItem(int index) {
        int prevIndex = this.selectedIndex;
        // nextSelectable of index - 1 takes index itself when it is selectable, else the next one,
        // wrapping; index 0 checks item 0 first.
        this.selectedIndex = nextSelectable(index - 1);
        if(this.selectedIndex == -1) {
            return;
        }
        if((this.listType == 3 || this.listType == 4) && this.selectedIndex != prevIndex) {
            // A container that changes page shows the new page from its top.
            this.subMenus[this.selectedIndex].scrollToItem(0);
        }
        // The new selection cycles its lines from the first, with a full SCROLL_TIME.
        this.itemLineIndex = 0;
        this.itemLineTime = SCROLL_TIME;
        this.justSelected = true;
        if(this.totalHeight > this.contentHeight && this.listType == 0) {
            // These row numbers divide by rowHeight, which layout only assigns for listType 0; a
            // text list scrolls by pages instead.
            int startRow = this.scrollTop / this.rowHeight;
            int totalRows = this.totalHeight / this.rowHeight;
            int selectedRow = this.itemRects[(this.selectedIndex << 2) + 1] / this.rowHeight;
            // The scroll position is kept in whole rows. The selected row is brought inside the
            // page, aiming near its middle, and the result is clamped to the range 0 to (totalRows
            // - rowsPerPage). For example, with rowsPerPage 5, startRow 0 and selectedRow 10, the
            // result is row 8, so scrollTop = 8 * rowHeight.
            this.scrollTop = Math.min(Math.max(Math.min(Math.max(startRow, selectedRow - (this.rowsPerPage >> 1)), selectedRow - (this.rowsPerPage - 1 >> 1)), 0), totalRows - this.rowsPerPage) * this.rowHeight;
            return;
        }
        // Lists that do not scroll by rows keep scrollTop at 0; text lists page through pageIndex
        // instead.
        this.scrollTop = 0;
    }

    /**
     * Gets the sub menu.
     *
     * @param index the index
     * @return the sub menu
     */
    public final MenuList getSubMenu(int index) {
        // Only containers have submenus; other lists return null.
        if(this.listType != 3 && this.listType != 4) {
            return null;
        }
        return this.subMenus[index];
    }

    /**
     * Gets the item text.
     *
     * @param index the index
     * @return the item text
     */
    public final String getItemText(int index) {
        // Returns the typed text of a text entry item, or null for any other type.
        if(this.itemTypes[index] == 3) {
            return this.itemBuffers[index].toString();
        }
        return null;
    }

    /**
     * Sets the edit text of the first item.
     *
     * @param text the new edit text
     */
    public final void setEditText(String text) {
        // Only item 0 is checked, and only when it is a text entry item.
        if(this.itemTypes[0] == 3) {
            this.itemBuffers[0].delete(0, this.itemBuffers[0].length());
            this.itemBuffers[0].insert(0, text);
        }
    }

    /**
     * Fill gradient.
     *
     * @param g the g
     * @param x the x
     * @param y the y
     * @param w the w
     * @param h the h
     * @param topColor the top color
     * @param bottomColor the bottom color
     * @param step the step
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int step) {
        // Each colour channel moves linearly from top to bottom in bands of step rows, and the
        // last band is shortened to fit. For example a height of 10 with step 3 gives bands at
        // rows 0, 3, 6 and 9, and the band at row 9 has the bottom colour.
        if(topColor != bottomColor) {
            int red = topColor >> 16 & 0xff;
            int green = topColor >> 8 & 0xff;
            int blue = topColor & 0xff;
            int deltaRed = (bottomColor >> 16 & 0xff) - red;
            int deltaGreen = (bottomColor >> 8 & 0xff) - green;
            int deltaBlue = (bottomColor & 0xff) - blue;
            for(int i = 0; i < h; i += step) {
                if(i + step > h) {
                    step = h - i;
                }
                g.setColor(red + i * deltaRed / (h - 1), green + i * deltaGreen / (h - 1), blue + i * deltaBlue / (h - 1));
                g.fillRect(x, y + i, w, step);
            }
        } else {
            // Equal colours need only one fill.
            g.setColor(topColor);
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Wrap text static.
     *
     * @param string the string
     * @param font the font
     * @param maxWidth the max width
     * @return the string[]
     */
    public static String[] wrapTextStatic(String string, Font2 font, int maxWidth) {
        // The font travels through the static wrapFont, which wrapText clears, so wrapping calls
        // must not interleave.
        wrapFont = font;
        return wrapText(string, maxWidth, 0, 0, true);
    }

    /**
     * Advance scroll.
     *
     * @param deltaTime the elapsed time
     * @param loopLength the loop length
     */
    private void advanceScroll(int deltaTime, int loopLength) {
        // One line per expiry: for example 100 ms left and a 150 ms frame gives -50, the next line
        // and 1950 ms; a frame longer than SCROLL_TIME still moves only one line.
        this.timeLeft -= deltaTime;
        if(this.timeLeft < 0) {
            this.frameIndex++;
            if(this.frameIndex >= loopLength) {
                this.frameIndex = 0;
            }
            this.timeLeft += SCROLL_TIME;
        }
    }

    /**
     * Paints the title icon and text.
     *
     * @param g the g
     * @param x the x
     * @param y the y
     * @param h the h
     */
    private void paintTitle(Graphics g, int x, int y, int h) {
        int iconW = this.titleIconWidth;
        // Index -2 tells the item painters to draw the title.
        paintItemImage(g, -2, x, y, iconW, h);
        paintItemText(g, -2, x + iconW, y, this.titleWidth, h);
    }

    /**
     * Paint item.
     *
     * @param g the g
     * @param index the index
     * @param x the x
     * @param y the y
     * @param w the w
     * @param h the h
     * @param originX the x of the menu
     */
    private void paintItem(Graphics g, int index, int x, int y, int w, int h, int originX) {
        if(this.listType == 1) {
            // Clip at the bottom of the current page
            int sx = g.getClipX();
            int sy = g.getClipY();
            int sw = g.getClipWidth();
            int sh = g.getClipHeight();
            // In a text list the clip ends where the next page begins, so text belonging to that
            // page is not drawn below the current one.
            int listY = y + this.scrollTop;
            int bottomY = this.totalHeight;
            if(this.pageIndex < this.pageTops.length - 1) {
                bottomY = this.pageTops[this.pageIndex + 1];
            }
            g.setClip(sx, sy, sw, Math.min(sh, bottomY - (listY - y)));
        }

        int textW = this.itemTextWidths[index];
        int iconWidth = this.itemIconWidths[index];
        // Text items in a text list draw their text from the item's left edge; paintItemText
        // indents only the rows beside the icon.
        if(this.listType == 1 && textW > 0) {
            iconWidth = 0;
        }
        // highlight
        if(index == this.selectedIndex && this.listType == 0 || this.itemTypes[index] == 10) {
            if(this.itemTypes[index] == 10) {
                g.setColor(this.disabledColor);
            } else {
                g.setColor(this.focusColor);
            }
            if(this.menuType == 10) {
                g.setClip(this.clipXStart, this.clipY, this.clipWidthValue, this.clipHeightValue);
                g.fillRect(this.clipXStart, y, this.clipWidthValue, h);
            } else {
                g.fillRect(originX + this.contentX, y, this.contentWidth, h);
            }
        }
        // A labelled text item draws its label in the upper part and the input cell in the rest.
        if(this.itemTypes[index] == 3 && this.itemLinesText[index] != null) {
            h -= this.inputCellHeight;
        }
        if(this.itemTypes[index] == 6) {
            // multiple subcomponents
            int[] widths = this.itemColumnWidths[index];
            int[] heights = this.itemRowHeights[index];
            int[] aligns = this.itemSpanAlign[index];
            int columns = widths.length;
            int rows = heights.length;
            g.setColor(0);
            int rowY = y;
            int cell = 0;
            for(int row = 0; row < rows; row++) {
                int rowH = heights[row];
                int columnX = x + 4;
                for(int column = 0; column < columns; column++, cell++) {
                    int cellW = widths[column] - 4;
                    int align = aligns[column];
                    int drawX = columnX + 2;
                    int drawY = rowY;
                    // Sprites are preferred over images, and images over text, matching the order
                    // layoutSpans used for the row heights.
                    if(this.itemSubWidgets[index] != null && this.itemSubWidgets[index][cell] != null) {
                        AnimatedSprite subWidget = this.itemSubWidgets[index][cell];
                        if((align & 1) != 0) {
                            drawX += cellW - subWidget.getWidth() >> 1;
                        } else if((align & 4) != 0) {
                            drawX += cellW - subWidget.getWidth();
                        }
                        if((align & 2) != 0) {
                            drawY += rowH - subWidget.getHeight() >> 1;
                        } else if((align & 8) != 0) {
                            drawY += rowH - subWidget.getHeight();
                        }
                        subWidget.paintFrame(g, drawX + subWidget.getOriginX(), drawY + subWidget.getOriginY());
                    } else if(this.itemCellImages[index] != null && this.itemCellImages[index][cell] != null) {
                        Image subImage = this.itemCellImages[index][cell];
                        if((align & 1) != 0) {
                            drawX += cellW - subImage.getWidth() >> 1;
                        } else if((align & 4) != 0) {
                            drawX += cellW - subImage.getWidth();
                        }
                        if((align & 2) != 0) {
                            drawY += rowH - subImage.getHeight() >> 1;
                        } else if((align & 8) != 0) {
                            drawY += rowH - subImage.getHeight();
                        }
                        // The anchor 20 is Graphics.TOP | Graphics.LEFT.
                        g.drawImage(subImage, drawX, drawY, 20);
                    } else if(this.itemWrapped[index] != null && this.itemWrapped[index][cell] != null) {
                        String[] lines = this.itemWrapped[index][cell];
                        int blockHeight = lines.length * this.lineHeight;
                        if((align & 2) != 0) {
                            drawY += rowH - blockHeight >> 1;
                        } else if((align & 8) != 0) {
                            drawY += rowH - blockHeight;
                        }
                        for(int k = 0; k < lines.length; k++) {
                            String line = lines[k];
                            int lineX = drawX;
                            if((align & 5) != 0) {
                                int lineW = this.smallFont.stringWidth(line);
                                if((align & 1) != 0) {
                                    lineX += cellW - lineW >> 1;
                                } else if((align & 4) != 0) {
                                    lineX += cellW - lineW;
                                }
                            }
                            this.smallFont.drawString(g, line, lineX, drawY, 20);
                            drawY += this.lineHeight;
                        }
                    }
                    columnX += widths[column];
                }
                // row separator
                if(this.menuType == 16) {
                    // The separator runs along the last pixel of each row, which layoutSpans added
                    // for style 16.
                    int lineY = rowY + heights[row] - 1;
                    g.setColor(0xE0E0E0);
                    g.drawLine(x + 4, lineY, x + w - 4, lineY);
                }
                rowY += heights[row];
            }
            return;
        }
        paintItemImage(g, index, x, y, this.itemIconWidths[index], h);
        paintItemText(g, index, x + iconWidth, y, textW, h);
        // The option block is right-aligned: an icon slot, then the text.
        if(this.itemTypes[index] == 5) {
            int optionTextW = this.itemOptionTextWidths[index];
            int optionIconW = this.itemOptionImageWidths[index];
            int optionX = x + w - optionTextW - optionIconW;
            int value = this.itemValues[index];

            // option image
            Image optionImage;
            if(this.itemOptionImages[index] != null && (optionImage = this.itemOptionImages[index][value]) != null) {
                // The anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image centres in the
                // icon slot.
                g.drawImage(optionImage, optionX + (optionIconW >> 1), y + (h >> 1), 3);
            }

            // option widget
            if(this.itemTrailWidgets[index] != null) {
                AnimatedSprite trailWidget = this.itemTrailWidgets[index];
                // The sprite shows the frame set matching the current value.
                if(value != trailWidget.findFrameIndex()) {
                    trailWidget.setFrame(value, -1, true);
                }
                int trailX;
                // When the current option has no text the sprite goes to the right edge; otherwise
                // it centres in the icon slot.
                if(this.itemOptionTexts[index] != null && this.itemOptionTexts[index][value] == null) {
                    trailX = x + w - optionIconW + trailWidget.getOriginX();
                } else {
                    trailX = optionX + trailWidget.getOriginX() + (optionIconW - trailWidget.getWidth() >> 1);
                }
                trailWidget.paintFrame(g, trailX, y + trailWidget.getOriginY() + (h - trailWidget.getHeight() >> 1));
            }

            // option text
            String optionText;
            if(this.itemOptionTexts[index] != null && (optionText = this.itemOptionTexts[index][value]) != null) {
                int textX = optionX + optionIconW + 4;
                int textY = y + (h - this.itemFontHeight >> 1);
                this.itemFont.drawString(g, optionText, textX, textY, 20);
            }
        }

        if(this.itemTypes[index] == 3) {
            int cellX = originX + this.contentX;
            int cellY;
            // Below a label the cell starts after the label area; otherwise 2 pixels below the
            // item top.
            if(this.itemLinesText[index] != null) {
                cellY = y + h;
            } else {
                cellY = y + 2;
            }
            paintCell(g, index, cellX, cellY, this.contentWidth - 8, this.inputCellHeight - 4);
        }
    }

    /**
     * Paints the image and widget of an item, or of the title for index -2.
     *
     * @param g the g
     * @param index the index
     * @param x the x
     * @param y the y
     * @param w the w
     * @param h the h
     */
    private void paintItemImage(Graphics g, int index, int x, int y, int w, int h) {
        boolean title = index == -2;
        int frame;
        // Frame 0 is normal, 1 selected and 2 any non-zero state; option items at value 0 use
        // frame 3. The title and text list items always use frame 0.
        if(!title && this.listType != 1) {
            if(this.itemStates[index] == 0) {
                frame = this.selectedIndex == index ? 1 : 0;
            } else {
                frame = 2;
            }
            if((this.itemTypes[index] == 5 || this.itemTypes[index] == 4) && this.itemValues[index] == 0) {
                frame = 3;
            }
        } else {
            frame = 0;
        }
        Image image = null;
        if(title) {
            image = this.titleImage;
        } else if(this.itemImages[index] != null) {
            image = this.itemImages[index][frame];
        }
        if(image != null) {
            int imageX = x + (w - image.getWidth() >> 1);
            int imageY = y;
            // In a text list the icon centres on its indented rows when the text runs on below
            // them, and stays at the top otherwise; elsewhere it centres in the given height.
            if(!title && this.listType != 0) {
                // centre beside the indented text lines
                if(this.itemLinesText[index] != null && this.itemLinesText[index].length > this.itemIndentRows[index]) {
                    imageY += this.itemIndentRows[index] * this.lineHeight - image.getHeight() >> 1;
                }
            } else {
                imageY += h - image.getHeight() >> 1;
            }
            g.drawImage(image, imageX, imageY, 20);
        }
        AnimatedSprite widget;
        if(title) {
            widget = this.titleWidget;
        } else {
            widget = this.itemWidgets[index];
        }
        if(widget != null) {
            if(frame != widget.findFrameIndex()) {
                widget.setFrame(frame, -1, true);
            }
            int widgetX = x + (w - widget.getWidth() >> 1);
            int widgetY = y;
            if(!title && this.listType != 0) {
                if(this.itemLinesText[index] != null && this.itemLinesText[index].length > this.itemIndentRows[index]) {
                    widgetY += this.itemIndentRows[index] * this.lineHeight - widget.getHeight() >> 1;
                }
            } else {
                widgetY += h - widget.getHeight() >> 1;
            }
            widget.paintFrame(g, widgetX + widget.getOriginX(), widgetY + widget.getOriginY());
        }
    }

    /**
     * Paint item text, or the title text for index -2.
     *
     * @param g the g
     * @param index the index
     * @param x the x
     * @param y the y
     * @param w the w
     * @param h the h
     */
    private void paintItemText(Graphics g, int index, int x, int y, int w, int h) {
        String[] text;
        if(index == -2) {
            text = this.titleLines;
            String[] selectedText;
            if(this.itemTitleLines != null && this.selectedIndex != -1 && (selectedText = this.itemTitleLines[this.selectedIndex]) != null) {
                text = selectedText;
            }
        } else {
            text = this.itemLinesText[index];
        }

        if(text != null) {
            // Text starts 4 pixels inside its area.
            int textX = x + 4;
            int th;
            Font2 font;
            if(index == -2) {
                th = this.titleFontHeight;
                font = this.titleFont;
            } else if(this.listType == 0) {
                th = this.itemFontHeight;
                font = this.itemFont;
            } else {
                th = this.lineHeight;
                font = this.smallFont;
            }
            if(index != -2 && this.listType == 1) {
                // Only draw the rows inside the clip
                int sy = g.getClipY();
                int sh = g.getClipHeight();
                int row = 0;
                if(y < sy) {
                    row = (sy - y) / th;
                }
                int remaining = sy + sh - (y + row * th);
                int endRow = Math.min(row + (remaining == 0 ? 0 : (remaining - 1) / th + 1), this.itemLinesText[index].length);
                int indentW = 0;
                int indentRows = 0;
                if(this.listType == 1) {
                    indentW = this.itemIconWidths[index];
                    indentRows = this.itemIndentRows[index];
                }
                for(; row < endRow; row++) {
                    String line = this.itemLinesText[index][row];
                    int lineX = textX;
                    int lineY = y + th * row;
                    if(row < indentRows) {
                        // text right of the icon
                        lineX += indentW;
                    } else if((this.alignFlags & 1) != 0) {
                        // Centred lines subtract the 4 pixel padding again.
                        lineX += (w - font.stringWidth(line) >> 1) - 4;
                    }
                    font.drawString(g, line, lineX, lineY, 20);
                }
            } else {
                // Single-line display shows the current line of the cycle, centred vertically.
                int textY = y + (h - th >> 1);
                int line = 0;
                if(index == -2) {
                    line = this.titleLineIndex;
                    // Center the current title
                    if(this.titleAlign == 1 && text.length > 1) {
                        textX += this.titleWidth - font.stringWidth(text[line]) >> 1;
                    }
                } else if(index == this.selectedIndex) {
                    line = this.itemLineIndex;
                }
                font.drawString(g, text[line], textX, textY, 20);
                if(this.pageLabel != null && index == -2) {
                    // The page label is drawn at the right end of the title area.
                    font.drawString(g, this.pageLabel, textX + w - 4, textY, 24);
                }
            }
        }
    }

    /**
     * Paint input cell.
     *
     * @param g the g
     * @param index the index
     * @param x the x
     * @param y the y
     * @param w the w
     * @param h the h
     */
    private void paintCell(Graphics g, int index, int x, int y, int w, int h) {
        x += 4;

        int outerColor;
        int innerColor;
        int fillColor;
        // The edited cell uses its own frame and white fill; other cells are grey.
        if(this.editMode && this.selectedIndex == index) {
            outerColor = 0xA40200;
            innerColor = 0xFF8A00;
            fillColor = 0xFFFFFF;
        } else {
            outerColor = 0xFFFFFF;
            innerColor = 0x333333;
            fillColor = 0xB2B2B2;
        }
        g.setColor(outerColor);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(innerColor);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);

        boolean cursorOn = this.blinkTicks % 1000 > 500;
        x += 4;
        y += 2;
        // Usable text width inside the frame, less the font's spacing.
        int maxW = w - 8 - this.smallFont.getSpacing();
        int length;
        if((length = this.itemBuffers[index].length()) == 0) {
            this.charBuffer[0] = '\0';
        } else {
            this.itemBuffers[index].getChars(0, length, this.charBuffer, 0);
        }
        int textW = 0;
        int cursorW = 0;
        // The '+' mark, when shown, counts toward the text width.
        if(this.itemTextAlign[index] == 3) {
            textW = this.smallFont.charWidth('+');
        }

        // Compute text dimensions
        for(int i = 0; i < length; i++) {
            textW += this.smallFont.charWidth(this.charBuffer[i]);
            // cursorW is the width of the text up to the cursor.
            if(i == this.editPos - 1) {
                cursorW = textW;
            }
        }
        // The editing cell keeps room for the cursor underscore.
        if(this.editMode && index == this.selectedIndex) {
            textW += this.smallFont.charWidth('_');
        }
        boolean fits = textW <= maxW;

        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();
        if(!fits) {
            int left = Math.max(sx, x);
            // Text too wide is clipped to the cell. For example usable width 100, text width 180
            // and cursor at 150 shift the text left by min(150 + 50 - 100, 80) = 80.
            int clipW = Math.max(left, Math.min(sx + sw, x + maxW)) - left;
            g.setClip(left, sy, clipW, sh);
            if(this.editMode && index == this.selectedIndex) {
                // Scroll text to keep the cursor in the middle
                x -= Math.max(Math.min(cursorW + (maxW >> 1) - maxW, textW - maxW), 0);
            }
        }

        // Mark before the text
        if(this.itemTextAlign[index] == 3) {
            this.smallFont.drawChar(g, '+', x, y, 20);
            x += this.smallFont.charWidth('+');
        }

        int charX = x;
        for(int i = 0; i < length; i++) {
            this.smallFont.drawChar(g, this.charBuffer[i], charX, y, 20);
            charX += this.smallFont.charWidth(this.charBuffer[i]);
        }
        // The cursor shows only in its blink phase, after the repeat timer has run out, and while
        // the buffer is not full.
        if(this.editMode && index == this.selectedIndex && cursorOn && this.keyRepeatTimer <= 0 && this.editPos < this.itemBuffers[index].capacity()) {
            for(int i = 0; i < this.editPos; i++) {
                x += this.smallFont.charWidth(this.charBuffer[i]);
            }
            this.smallFont.drawChar(g, '_', x, y, 20);
        }
        g.setClip(sx, sy, sw, sh);
    }

    /**
     * Clears any key pending from the past and registers the keys of the selection.
     */
    private void resetInputState() {
        // Clears pending input and passes the keys of the new selection to Platform.sendEvent: 3
        // for a text item, otherwise its select key unless its state is 1, and then its back key,
        // each from the item or the defaults.
        Platform.clearInput();
        if(this.listType != 3 && this.listType != 4) {
            int type = -1;
            if(this.itemTypes != null && this.selectedIndex < this.itemTypes.length && this.selectedIndex != -1) {
                type = this.itemTypes[this.selectedIndex];
            }
            if(type == 3) {
                Platform.sendEvent(3, 0);
            } else {
                int state = 0;
                if(this.itemStates != null && this.selectedIndex < this.itemStates.length && this.selectedIndex != -1) {
                    state = this.itemStates[this.selectedIndex];
                }
                int key;
                if(this.selectedIndex != -1 && this.itemKeyCodes[this.selectedIndex][0] != -2) {
                    key = this.itemKeyCodes[this.selectedIndex][0];
                } else {
                    key = this.scrollDirection[0];
                }
                if(key != -1 && state != 1) {
                    Platform.sendEvent(key, 0);
                }
            }
            int backKey;
            if(this.selectedIndex != -1 && this.itemKeyCodes[this.selectedIndex][1] != -2) {
                backKey = this.itemKeyCodes[this.selectedIndex][1];
            } else {
                backKey = this.scrollDirection[1];
            }
            if(backKey != -1) {
                Platform.sendEvent(backKey, 0);
            }
            // Text lists start each selection from the first page.
            if(this.listType == 1) {
                this.scrollTop = 0;
                this.pageIndex = 0;
            }
            // Right after scrollToItem the line timer keeps its fresh value; otherwise it is
            // zeroed, so the next update with elapsed time moves to the next line.
            if(this.justSelected) {
                this.justSelected = false;
            } else {
                this.itemLineTime = 0;
            }
        } else {
            // Paged styles 9 and 22 show the page number over the page count.
            if(this.listType == 3 && (this.menuType == 9 || this.menuType == 22) && this.itemCount > 1) {
                // Display number of pages
                this.pageLabel = new StringBuffer().append(this.selectedIndex + 1).append("/").append(this.itemCount).toString();
            }
            if(this.selectedIndex != -1) {
                // The newly shown page re-registers its own keys.
                this.subMenus[this.selectedIndex].update();
            }
        }

        if((this.listType == 3 || this.listType == 4) && this.multiSubMenu) {
            this.leftArrow.setFrame(0, -1, true);
            this.rightArrow.setFrame(0, -1, true);
        }
    }

    /**
     * Next selectable.
     *
     * @param index the index
     * @return the index, or -1
     */
    private int nextSelectable(int index) {
        // Steps forward with wrap-around and checks up to itemCount items, the start item last;
        // for example with 4 items from index 2 it checks 3, 0, 1 and 2. From -1 it checks 0
        // first, and it gives -1 when nothing is selectable.
        if(this.itemCount == 0) {
            return -1;
        }
        int loops = this.itemCount;
        do {
            index = (index + 1) % this.itemCount;
            if(loops-- <= 0) {
                return -1;
            }
        } while(!isSelectable(index));
        return index;
    }

    /**
     * Previous selectable.
     *
     * @param index the index
     * @return the index, or -1
     */
    private int previousSelectable(int index) {
        if(this.itemCount == 0) {
            return -1;
        }
        // -1 is treated as 0, so the search starts at the last item.
        if(index == -1) {
            index = 0;
        }
        int loops = this.itemCount;
        do {
            index = (index + this.itemCount - 1) % this.itemCount;
            if(loops-- <= 0) {
                return -1;
            }
        } while(!isSelectable(index));
        return index;
    }

    /**
     * Sets the edit mode.
     *
     * @param mode the mode
     */
    private void setEditMode(boolean mode) {
        if(mode) {
            // Entering edit mode records which item slides, passes codes 1 and 8 to
            // Platform.sendEvent, puts the cursor at the end and slides the panel in.
            this.editMode = true;
            this.editIndex = this.selectedIndex;
            Platform.clearInput();
            Platform.sendEvent(1, 0);
            Platform.sendEvent(8, 0);
            this.editPos = this.itemBuffers[this.selectedIndex].length();
            setTransition(TRANSITION_IN);
            return;
        }
        // Leaving re-selects the item, registers its keys again and slides the panel out.
        this.editMode = false;
        scrollToItem(this.selectedIndex);
        resetInputState();
        setTransition(TRANSITION_OUT);
    }

    /**
     * Checks if is selectable.
     *
     * @param index the index
     * @return true, if is selectable
     */
    private boolean isSelectable(int index) {
        if(this.itemTypes[index] != 0 && this.itemTypes[index] != 3 && this.itemTypes[index] != 4 && this.itemTypes[index] != 5 && this.itemTypes[index] != 7) {
            return false;
        }
        return true;
    }

    /**
     * Wraps a text with wrapFont; a two character "\n" sequence starts a new line.
     *
     * @param data the data
     * @param maxWidth the max width
     * @param indentWidth the width taken from the first rows
     * @param indentRows the number of indented rows
     * @param padded unused
     * @return the lines
     */
    private static String[] wrapText(String data, int maxWidth, int indentWidth, int indentRows, boolean padded) {
        // Splits on the two characters backslash and n, then fills each row character by character
        // until it gets too wide. A row breaks at its last space, which is dropped, or, with no
        // space, after the last '.' or '/' before the overflowing character, or else just before
        // that character. Rows listed as indented are narrower by indentWidth. For example with 10
        // pixel characters and a width of 35, "ab cd" becomes "ab" and "cd".
        char[] splitChars = { '.', '/' };
        maxWidth -= wrapFont.getSpacing();
        int start = 0;
        int lineEnd = 0;
        int length = data.length();
        Vector lines = new Vector();
        int row = 0;
        if(data.length() == 0) {
            // Empty string
            lines.addElement(data);
        }
        while(lineEnd < length) {
            if((lineEnd = data.indexOf("\\n", start)) == -1) {
                lineEnd = length;
            }
            boolean found = false;
            while(!found) {
                int end = start;
                int pieceWidth = 0;
                int separatorPos = -1;
                int rowWidth = maxWidth;
                if(row < indentRows) {
                    rowWidth -= indentWidth;
                }
                while(pieceWidth <= rowWidth && end < lineEnd) {
                    char ch = data.charAt(end);
                    pieceWidth += wrapFont.charWidth(ch);
                    end++;
                    if(ch == ' ') {
                        separatorPos = end;
                    }
                }
                if(end == lineEnd && pieceWidth <= rowWidth) {
                    found = true;
                } else if(separatorPos != -1) {
                    end = separatorPos - 1;
                } else {
                    // Back up to a split character
                    end--;
                    boolean split = false;
                    for(int k = end; k > start && !split; k--) {
                        char ch = data.charAt(k);
                        int j = splitChars.length;
                        while(--j >= 0 && !split) {
                            if(ch == splitChars[j]) {
                                end = k + 1;
                                split = true;
                            }
                        }
                    }
                }
                lines.addElement(data.substring(start, end));
                row++;
                // Skip the line break or the space
                if(found && end < length) {
                    end += 2;
                } else if(separatorPos != -1) {
                    end++;
                }
                start = end;
            }
        }

        String[] outLines = new String[lines.size()];
        for(int i = 0; i < outLines.length; i++) {
            outLines[i] = (String)lines.elementAt(i);
        }
        // Cleared so every call needs a font set first.
        wrapFont = null;
        return outLines;
    }

    /**
     * Unloads the menu items.
     */
    public final void dispose() {
        // Clears and releases every item, including submenus, then releases the title sprite.
        if(this.itemTypes != null) {
            for(int i = 0; i < this.itemCount; i++) {
                clearItem(i);
            }
        }
        if(this.titleWidget != null) {
            this.titleWidget.release();
        }
    }

    /**
     * Checks if is scrollable.
     *
     * @return true, if is scrollable
     */
    public final boolean isScrollable() {
        // True when the items are taller than the content area.
        if(this.totalHeight > this.contentHeight) {
            return true;
        }
        return false;
    }

    /**
     * Sets the state of the text input transition.
     *
     * @param state the state
     */
    private void setTransition(int state) {
        // A new slide that reverses a running one mirrors the elapsed time, so the panel carries
        // on from where it is; for example 100 ms into sliding in becomes 200 ms into sliding out,
        // which is the same position.
        if(this.transitionState != TRANSITION_IN && this.transitionState != TRANSITION_OUT || state != TRANSITION_IN && state != TRANSITION_OUT) {
            this.transitionTime = 0;
        } else {
            // reverse a running transition
            this.transitionTime = TRANSITION_TIME - this.transitionTime;
        }
        // The resting top of the slide-in panel leaves room for the input field, the cell
        // (inputCellHeight), 8 pixels of gap and a further 35 pixels. Only entering and leaving
        // edit mode set a transition, and only an item with a Cursor is edited.
        this.transitionStartY = this.clipHeightValue - this.inputFields[this.editIndex].getHeight() - this.inputCellHeight - 8 - 35;
        this.transitionState = state;
    }
}
