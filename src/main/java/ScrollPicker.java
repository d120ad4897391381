/*
 * Draws and drives a vertical, wrapping picker of text items on a canvas screen. setupList must
 * run first: it allocates the item, truncation and disabled arrays, loads the theme images through
 * reset and computes every row and arrow position. Lists that fit in the view are drawn in place,
 * and keys or taps move their selection at once. Longer lists show a window of visibleCount + 2
 * slots filled by refreshVisibleItems, and update animates each step 5 pixels per frame before
 * moving the selection. paintList draws the selection bar, the blinking selected row (as a marquee
 * when truncating) and the arrows, while keyPressed and pointerPressed set confirmed when an item
 * is accepted.
 */
import com.synorex.midp.BitmapFont;
import com.synorex.midp.GameScreen;
import com.synorex.midp.SoundPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollPicker extends ListScreen {
  /**
   * Arrow images come from the current theme folder in reset. paintList skips any arrow that is
   * null, but pointerPressed reads the sizes of the plain up and down arrows for long lists.
   */
  private Image arrowUpImage = null;
  private Image arrowDownImage = null;
  private Image arrowUpHighlightedImage = null;
  private Image arrowDownHighlightedImage = null;
  /**
   * Pixels the long list is shifted during a step: positive while moving up, negative while moving
   * down. It is static, so every picker shares one value.
   */
  private static int scrollOffset = 0;
  /**
   * Pixels per scroll step, itemHeight + itemGap. stepThreshold is set back to it after each step
   * and in reset.
   */
  private byte stepLength = 0;
  private byte stepThreshold = 0;
  /**
   * Scroll steps still to run in the current direction. A fresh key press starts it at 1, and
   * repeated presses raise it to at most 4.
   */
  private byte queuedSteps = 0;
  private SoundPlayer fontRenderer = null;
  private static boolean instanceCreated = false;
  private int centerX = 0;
  private int centerY = 0;
  /**
   * Number of rows in the view, clamped to the list length in setupList. The long-list window
   * holds two more slots than this.
   */
  private byte visibleCount = 0;
  private int itemWidth = 0;
  private int itemHeight = 0;
  /**
   * Height of the selected row in layout 2: the width of the horizontal grid line image, but never
   * less than itemHeight.
   */
  private int selectedRowHeight = 0;
  private int itemGap = 0;
  /**
   * Slot in displayItems that holds the selected item, (visibleCount + 2) / 2. For 5 rows it is
   * slot 3 of slots 0 to 6.
   */
  private byte centerIndex = 0;
  /**
   * Clip rectangle for the rows. reset recomputes it in layout 2 so the taller selected row fits.
   */
  private int viewTop = 0;
  private int viewHeight = 0;
  /**
   * Long-list window: slot centerIndex holds the selection, and the slots below and above it hold
   * the following and preceding items, wrapping around.
   */
  private String[] displayItems = null;
  /**
   * Per-item text cut to the width with a trailing "...". It replaces items when truncateText is
   * set, except on the highlighted row.
   */
  private String[] truncatedItems = null;
  /**
   * Layout 1 fills a plain box behind every slot. Layout 2 draws a themed selection bar and gives
   * the selected row selectedRowHeight. Any other value draws no background. setupList always sets
   * 2.
   */
  private byte layoutMode = 0;
  private Image gridHorizontalLine = null;
  private Image gridVerticalLine = null;
  /**
   * Extra pixels per frame that the rows next to the centre move in layout 2, so they also slide
   * by the height difference of the selected row. scrollPixels sums them and is cleared at each
   * step.
   */
  private int gridShiftStep = 0;
  private int scrollPixels = 0;
  /**
   * A value of 1 marks a disabled item, indexed like items. Disabled items are drawn grey, skipped
   * by keys and ignored by taps on short lists. displayDisabled holds the same marks per
   * displayItems slot.
   */
  private byte[] disabledItems = null;
  private byte[] displayDisabled = null;
  /**
   * Starts at -1, so the first reset loads every image. Later calls reload only when the theme
   * number differs.
   */
  private byte loadedThemeId = -1;
  private boolean softLeftConfirms = false;
  private boolean truncateText = false;
  private int animationTick = 0;
  /**
   * firstRowY is the top of row 0 in a short list. upperRowY is the top of slot 0 in the long
   * window, about one step higher. listTopY places the boxes and the selection bar, and the two
   * arrow positions bound the list above and below.
   */
  private int firstRowY = 0;
  private int upperRowY = 0;
  private int topArrowY = 0;
  private int bottomArrowY = 0;
  private int listTopY = 0;
  /**
   * Makes the first paintList rebuild the window.
   */
  private boolean needsRefresh = true;

  public ScrollPicker() {
    this.stepLength = 0;
    this.stepThreshold = 0;
    // The flag is static, so it stays true for every later instance once one picker is built with
    // this constructor.
    instanceCreated = true;
  }

  /**
   * Loads the font before the first setFontIndex call. The selection, scroll and list state stay at
   * their defaults until setupList runs.
   */
  public ScrollPicker(BitmapFont bitmapFont, int width, int height, GameScreen screen, boolean option) {
    super(bitmapFont, width, height, screen);
    this.stepLength = 0;
    this.stepThreshold = 0;
    this.loadFont();
    this.setFontIndex(0);
  }

  public final void setSize(int width, int height) {
    super.setSize(width, height);
  }

  /**
   * Only list, x, y, count, fontId and truncate are read. The ignored parameters only keep the call
   * shape. x and y are the centre of the visible block.
   */
  public final void setupList(String[] list, int x, int y, int count, int ignored1, int ignored2, int ignored3, int fontId, byte ignoredByte, boolean ignoredFlag, boolean truncate) {
    // Every scroll, selection and flag state is cleared here, so calling setupList again starts a
    // fresh list.
    this.selectedIndex = 0;
    this.itemCount = 0;
    this.frameCounter = 0;
    this.animationTick = 0;
    this.queuedSteps = 0;
    this.items = null;
    this.confirmed = false;
    scrollOffset = 0;
    this.scrollPixels = 0;
    this.clearFlag((byte) 32);
    this.clearFlag((byte) 8);
    this.clearFlag((byte) 16);
    this.loadFont();
    this.truncateText = false;
    this.needsRefresh = true;
    System.gc();
    // A short list shrinks the view to its own length. This makes itemCount <= visibleCount, which
    // selects the in-place mode used throughout the class.
    if (list.length <= count) {
      count = list.length;
    }
    // Stored as a byte, so a list must stay within 127 items for the wrap and index arithmetic to
    // hold.
    this.itemCount = (byte) list.length;
    this.items = list;
    if (truncate) {
      // The cut width here is the full screen width, while setItemText uses itemWidth in layout 1.
      int maxWidth = GameScreen.screenWidth;
      this.truncatedItems = new String[this.items.length];
      // Each truncated entry ends up as the longest prefix narrower than the screen. When the
      // prefix ending at character end reaches the width, the first end-3 characters plus "..."
      // are kept. For example, if the tenth character hits the width, six characters and "..."
      // remain. This needs end >= 3. An empty item keeps its empty text.
      for (int index = 0; index < this.truncatedItems.length; index++) {
        this.truncatedItems[index] = this.items[index];
        // cut the text with "..." once it reaches the screen width
        for (int end = 0; end < this.items[index].length(); end++) {
          if (this.font.stringWidth(this.items[index].substring(0, end + 1), fontId) >= maxWidth) {
            this.truncatedItems[index] = new StringBuffer(String.valueOf(this.items[index].substring(0, end - 3))).append("...").toString();
            break;
          }
          this.truncatedItems[index] = this.items[index].substring(0, end + 1);
        }
      }
    }
    this.centerX = x;
    this.centerY = y;
    this.visibleCount = (byte) count;
    this.itemWidth = 0;
    // Rows are two pixels taller than the font and two pixels apart. With a 10-pixel font, a row
    // is 12 pixels high and a step is 14.
    this.itemHeight = BitmapFont.getCharHeight(fontId) + 2;
    this.itemGap = 2;
    this.stepLength = (byte) (this.itemHeight + this.itemGap);
    this.stepThreshold = this.stepLength;
    // Integer division puts the selection in the middle slot for odd counts and just below the
    // middle for even ones: 4 rows give 6 slots with centre slot 3.
    this.centerIndex = (byte) ((this.visibleCount + 2) / 2);
    // This first view assumes rows of equal height. reset replaces it when a selection bar image
    // is found.
    this.viewTop = this.centerY - (this.visibleCount * (this.itemHeight + this.itemGap)) / 2;
    this.viewHeight = this.visibleCount * (this.itemHeight + this.itemGap);
    // Slots start as empty strings. With a single item, refreshVisibleItems fills only slot 0 and
    // the rest stay empty.
    this.displayItems = new String[this.visibleCount + 2];
    for (int slot = 0; slot < this.displayItems.length; ) {
      this.displayItems[slot] = "";
      slot++;
    }
    setFontIndex(fontId);
    this.layoutMode = 2;
    this.softLeftConfirms = true;
    this.truncateText = truncate;
    // Both disabled arrays are rebuilt, so marks from earlier disableItem calls are lost.
    // displayDisabled has two spare entries for the extra window slots.
    this.disabledItems = new byte[this.items.length];
    this.displayDisabled = new byte[this.items.length + 2];
    // reset must run before the positions are computed. It loads the grid line image that sets
    // selectedRowHeight, and every layout 2 formula below depends on that height.
    this.reset();
    switch (this.layoutMode) {
      case 2:
        // In layout 2 the selected row is selectedRowHeight tall instead of itemHeight. So the block
        // height is (visibleCount - 1) row steps plus one cell plus a gap.
        this.firstRowY = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
        // Worked example with itemHeight 12, gap 2, selectedRowHeight 22, 5 rows and centre 100:
        // firstRowY is 60, upperRowY 46, bottomArrowY 140 and listTopY 47, so the view spans 60 to
        // 140.
        this.upperRowY = this.centerY - ((this.visibleCount + 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
        // topArrowY equals firstRowY, and pointerPressed uses it as the top of row 0.
        this.topArrowY = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
        this.bottomArrowY = this.centerY + ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
        this.listTopY = this.centerY - ((this.visibleCount + 1) * (this.itemHeight + this.itemGap) + this.selectedRowHeight) / 2;
        break;
      default:
        this.firstRowY = this.centerY - (this.visibleCount * (this.itemHeight + this.itemGap)) / 2;
        this.upperRowY = this.centerY - ((this.visibleCount + 2) * (this.itemHeight + this.itemGap)) / 2;
        this.topArrowY = this.centerY - (this.visibleCount * (this.itemHeight + this.itemGap)) / 2;
        this.bottomArrowY = this.centerY + (this.visibleCount * (this.itemHeight + this.itemGap)) / 2;
        this.listTopY = this.centerY - ((this.visibleCount + 2) * (this.itemHeight + this.itemGap)) / 2;
        break;
    }
    // Filling the window now means the first frame already shows the items around the selection.
    this.refreshVisibleItems();
  }

  /**
   * Advances one frame. frameCounter drives the blink, animationTick drives the marquee, and a
   * running scroll moves 5 pixels. With a 14-pixel step the offset goes 5, 10, 15, so the
   * selection changes on the third frame.
   */
  public final void update() {
    this.frameCounter++;
    this.animationTick++;
    // state 32: scroll in progress, 8: moving up, 16: moving down
    if (this.hasFlag((byte) 32)) {
      if (this.hasFlag((byte) 8)) {
        scrollOffset += 5;
        // In layout 2 the rows next to the centre get extra shift. With selectedRowHeight 22 and
        // itemHeight 12, gridShiftStep is 1 pixel per frame.
        if (this.layoutMode == 2)
          this.scrollPixels += this.gridShiftStep;
        if (scrollOffset >= this.stepThreshold) {
          // queuedSteps counts the steps still queued by key presses. When it reaches zero, the
          // running scroll stops after this step.
          this.queuedSteps--;
          if (this.queuedSteps < 0)
            this.queuedSteps = 0;
          if (this.queuedSteps == 0) {
            this.clearFlag((byte) 32);
            this.clearFlag((byte) 8);
          }
          // The offset and the shift return to zero as the selection moves, so the new window is
          // drawn at rest.
          scrollOffset = 0;
          this.scrollPixels = 0;
          this.stepThreshold = this.stepLength;
          this.selectedIndex--;
          if (this.selectedIndex < 0)
            this.selectedIndex = (byte) (this.itemCount - 1);
          // Landing on a disabled item queues one more step through keyPressed. A running scroll
          // gains a step while below the cap, and a stopped one restarts, so the scroll carries on
          // past the item.
          if (this.disabledItems[this.selectedIndex] == 1)
            this.keyPressed(Canvas.UP);
          this.refreshVisibleItems();
        }
      }
      if (this.hasFlag((byte) 16)) {
        // Moving down mirrors the up branch, with a falling offset and a rising index that wraps
        // to 0.
        scrollOffset -= 5;
        if (this.layoutMode == 2)
          this.scrollPixels -= this.gridShiftStep;
        if (scrollOffset <= -this.stepThreshold) {
          this.queuedSteps--;
          if (this.queuedSteps < 0)
            this.queuedSteps = 0;
          if (this.queuedSteps == 0) {
            this.clearFlag((byte) 32);
            this.clearFlag((byte) 16);
          }
          scrollOffset = 0;
          this.scrollPixels = 0;
          this.stepThreshold = this.stepLength;
          this.selectedIndex++;
          if (this.selectedIndex >= this.itemCount)
            this.selectedIndex = 0;
          if (this.disabledItems[this.selectedIndex] == 1)
            this.keyPressed(Canvas.DOWN);
          this.refreshVisibleItems();
        }
      }
    }
  }

  /**
   * Rebuilds the long-list window from selectedIndex. For 7 items, selection 0 and 5 rows (centre
   * 3), slots 3 to 6 get items 0 to 3, and slots 2, 1 and 0 get items 6, 5 and 4.
   */
  private void refreshVisibleItems() {
    int pos = 0;
    // A single item fills slot 0 only and leaves the other slots as they were.
    if (this.itemCount == 1) {
      this.displayItems[0] = this.items[0];
      return;
    }
    // slots from the centre downwards show the selected item and the ones after it
    for (int slot = this.centerIndex; slot < this.displayItems.length; ) {
      // When truncating, only the centre slot takes the full text, which paintList scrolls as a
      // marquee. The other slots take the cut text.
      String[] source = (this.truncateText && this.centerIndex == slot || !this.truncateText ? this.items : this.truncatedItems);
      this.displayItems[slot] = source[(this.selectedIndex + pos) % source.length];
      if (this.disabledItems[(this.selectedIndex + pos) % source.length] == 1)
        this.displayDisabled[slot] = 1;
      else
        this.displayDisabled[slot] = 0;
      pos++;
      slot++;
    }
    int count = 0;
    // slots above the centre show the items before the selection, wrapping around
    for (int slot = this.centerIndex - 1; slot >= 0; slot--) {
      String[] source = (this.truncateText ? this.truncatedItems : this.items);
      int index;
      // Adding the length once is enough, because for lists of two or more items the slots above
      // the centre never outnumber the items.
      if ((index = this.selectedIndex - 1 - count) < 0)
        index += source.length;
      this.displayItems[slot] = source[index];
      if (this.disabledItems[index] == 1)
        this.displayDisabled[slot] = 1;
      else
        this.displayDisabled[slot] = 0;
      count++;
    }
  }

  /**
   * Here the selected short-list row blinks. paintList(g, true) keeps it steady.
   */
  public final void paint(Graphics g) {
    this.paintList(g, false);
  }

  /**
   * Draws in three passes. First come the boxes or the selection bar, clipped to the view. Then
   * come the row texts, each over a one-pixel offset shadow. Last come the arrows, with the clip
   * opened to the whole screen.
   */
  public final void paintList(Graphics g, boolean steady) {
    if (this.needsRefresh) {
      this.refreshVisibleItems();
      this.needsRefresh = false;
    }
    // The clip hides rows in the extra window slots until they slide into the view.
    GameScreen.setColor(g, 0xffffff);
    GameScreen.setClip(g, 0, this.viewTop, this.width, this.viewHeight);
    // In a long list the bar is drawn on the centre slot only at rest, so it disappears while the
    // rows slide.
    for (int i = 0; i < this.visibleCount + 2; ) {
      if (this.layoutMode == 1)
        GameScreen.fillRect(g, this.centerX - this.itemWidth / 2, this.listTopY + i * (this.itemHeight + this.itemGap) + scrollOffset, this.itemWidth, this.itemHeight);
      else if (this.layoutMode == 2) {
        // Short list: the bar takes slot selectedIndex + 1 from listTopY. In the example, row 0
        // gets a bar at 47 + 14 = 61, against a text top of 60.
        if (this.itemCount <= this.visibleCount) {
          if (i == this.selectedIndex + 1)
            this.drawSelectionBar(g, this.centerX, this.listTopY + i * (this.itemHeight + this.itemGap) + scrollOffset, this.width);
        } else if (i == this.centerIndex && !this.hasFlag((byte) 32))
          this.drawSelectionBar(g, this.centerX, this.listTopY + i * (this.itemHeight + this.itemGap) + scrollOffset, this.width);
      } else
        break;
      i++;
    }

    GameScreen.setColor(g, 0);
    // Short list: row r is drawn at firstRowY + r * step and pushed down by rowShift once it is
    // past the selected row.
    if (this.itemCount <= this.visibleCount) {
      // Any exception while drawing ends the row loop for this frame without output, and the
      // arrows below are still drawn.
      try {
        for (int rowShift = 0, row = 0; row < this.visibleCount; ) {
          int highlighted = 0;
          String text = this.items[row];
          boolean visible = true;
          int rowHeight = this.itemHeight;
          int textColor = 0;
          int shadowColor = 0x969696;
          // The selected row takes the highlight colours and, in layout 2, is centred in the
          // taller selectedRowHeight. frameCounter % 10 hides it for one frame in ten.
          if (row == this.selectedIndex) {
            // the selected row blinks unless told to stay steady
            if (this.frameCounter % 10 == 0 && !steady)
              visible = false;
            textColor = 0x9d541f;
            shadowColor = 0;
            // Rows before the selection keep rowShift 0. The selected row resets it, and each
            // later row in layout 2 moves down by the height difference: 10 pixels for 22 against
            // 12.
            rowShift = 0;
            if (this.layoutMode == 2)
              rowHeight = this.selectedRowHeight;
            highlighted = 1;
          } else if (row > this.selectedIndex && this.layoutMode == 2)
            rowShift = this.selectedRowHeight - this.itemHeight;
          // Disabled rows override any highlight with grey text and a grey shadow.
          if (this.disabledItems[row] == 1) {
            textColor = 0x969696;
            shadowColor = 0x969696;
          }
          if (visible)
            if (this.truncateText && highlighted != 0) {
              // textOffset centres one line of the font vertically in the row. rowHeight 22 and a
              // 10-pixel font give 6.
              int textOffset = rowHeight / 2 - BitmapFont.getCharHeight(this.fontIndex) / 2;
              GameScreen.setColor(g, shadowColor);
              // The marquee offset grows by 2 pixels per animationTick. keyPressed sets
              // animationTick to 0 on each move, so a new selection restarts it from 0.
              this.font.drawMarquee(g, text, this.centerX - (this.layoutMode == 2 ? this.width / 2 : this.itemWidth / 2) + 1, this.firstRowY + row * (this.itemHeight + this.itemGap) + rowShift + 1 + textOffset, this.layoutMode == 2 ? this.width : this.itemWidth, Graphics.HCENTER, this.fontIndex, this.animationTick << 1, this.layoutMode == 2 ? this.width / 4 : this.itemWidth / 4, 10);
              GameScreen.setColor(g, textColor);
              this.font.drawMarquee(g, text, this.centerX - (this.layoutMode == 2 ? this.width / 2 : this.itemWidth / 2), this.firstRowY + row * (this.itemHeight + this.itemGap) + rowShift + textOffset, this.layoutMode == 2 ? this.width : this.itemWidth, Graphics.HCENTER, this.fontIndex, this.animationTick << 1, this.layoutMode == 2 ? this.width / 4 : this.itemWidth / 4, 10);
              // Re-applies the row clip for the following rows after the marquee calls.
              GameScreen.setClip(g, 0, this.viewTop, this.width, this.viewHeight);
            } else {
              // Rows other than the selected one use the cut text when truncating.
              if (this.truncateText)
                text = this.truncatedItems[row];
              GameScreen.setColor(g, shadowColor);
              this.font.drawStringAligned(g, text, this.centerX - this.itemWidth / 2 + 1, this.firstRowY + row * (this.itemHeight + this.itemGap) + rowShift + 1, this.itemWidth + 1, rowHeight, Graphics.HCENTER, this.fontIndex);
              GameScreen.setColor(g, textColor);
              this.font.drawStringAligned(g, text, this.centerX - this.itemWidth / 2, this.firstRowY + row * (this.itemHeight + this.itemGap) + rowShift, this.itemWidth, rowHeight, Graphics.HCENTER, this.fontIndex);
            }
          row++;
        }
      } catch (Exception exception) {}
    } else {
      try {
        // Long list: all visibleCount + 2 slots are drawn from upperRowY, one step above the view.
        // They move together by scrollOffset, so the edge slots slide in under the clip.
        for (int rowShift = 0, row = 0; row < this.displayItems.length; ) {
          int highlighted = 0;
          int shift = this.scrollPixels;
          boolean visible = true;
          int textColor = 0;
          int shadowColor = 0x969696;
          int rowHeight = this.itemHeight;
          // The centre slot blinks and takes the highlight only at rest. While scrolling it is
          // drawn like any other row.
          if (row == this.centerIndex) {
            if (this.frameCounter % 10 == 0 && !this.hasFlag((byte) 32))
              visible = false;
            if (!this.hasFlag((byte) 32)) {
              textColor = 0x9d541f;
              shadowColor = 0;
            } else {
              textColor = 0;
              shadowColor = 0x969696;
            }
            if (this.layoutMode == 2)
              rowHeight = this.selectedRowHeight;
            highlighted = 1;
          } else if (row > this.centerIndex && this.layoutMode == 2)
            rowShift = this.selectedRowHeight - this.itemHeight;
          // only the rows moving across the centre follow the grid shift
          if (this.hasFlag((byte) 8)) {
            // Moving up, the slot above the centre and the centre slot get scrollPixels. Moving
            // down, the centre slot and the slot below it get it.
            if (row > this.centerIndex || row < this.centerIndex - 1)
              shift = 0;
          } else if (this.hasFlag((byte) 16) && (row < this.centerIndex || row > this.centerIndex + 1))
            shift = 0;
          // displayDisabled is read per slot because window slots do not match item indices.
          if (this.displayDisabled[row] == 1) {
            textColor = 0x969696;
            shadowColor = 0x969696;
          }
          if (visible)
            if (this.truncateText && highlighted != 0) {
              int textOffset = rowHeight / 2 - BitmapFont.getCharHeight(this.fontIndex) / 2;
              GameScreen.setColor(g, shadowColor);
              this.font.drawMarquee(g, this.displayItems[row], this.centerX - (this.layoutMode == 2 ? this.width / 2 : this.itemWidth / 2) + 1, this.upperRowY + row * (this.itemHeight + this.itemGap) + scrollOffset + shift + rowShift + 1 + textOffset, this.layoutMode == 2 ? this.width : this.itemWidth, Graphics.HCENTER, this.fontIndex, this.animationTick << 1, this.layoutMode == 2 ? this.width / 4 : this.itemWidth / 4, 10);
              GameScreen.setColor(g, textColor);
              this.font.drawMarquee(g, this.displayItems[row], this.centerX - (this.layoutMode == 2 ? this.width / 2 : this.itemWidth / 2), this.upperRowY + row * (this.itemHeight + this.itemGap) + scrollOffset + shift + rowShift + textOffset, this.layoutMode == 2 ? this.width : this.itemWidth, Graphics.HCENTER, this.fontIndex, this.animationTick << 1, this.layoutMode == 2 ? this.width / 4 : this.itemWidth / 4, 10);
              GameScreen.setClip(g, 0, this.viewTop, this.width, this.viewHeight);
            } else {
              GameScreen.setColor(g, shadowColor);
              this.font.drawStringAligned(g, this.displayItems[row], this.centerX - this.itemWidth / 2 + 1, this.upperRowY + row * (this.itemHeight + this.itemGap) + scrollOffset + shift + rowShift + 1, this.itemWidth, rowHeight, Graphics.HCENTER, this.fontIndex);
              GameScreen.setColor(g, textColor);
              this.font.drawStringAligned(g, this.displayItems[row], this.centerX - this.itemWidth / 2, this.upperRowY + row * (this.itemHeight + this.itemGap) + scrollOffset + shift + rowShift, this.itemWidth, rowHeight, Graphics.HCENTER, this.fontIndex);
            }
          row++;
        }

      } catch (Exception exception) {
        // A drawing error in the long list is printed and ends the row loop for this frame.
        String s = new StringBuffer("Text ID: ").append(0).append(exception.toString()).toString();
        System.out.println(s);
      }
    }
    // The clip is opened again because the arrows sit just outside the view, above topArrowY and
    // below bottomArrowY.
    GameScreen.setClip(g, 0, 0, this.width, this.height);
    // Arrows appear only when the list is longer than the view. The highlighted arrow shows while
    // moving in its direction. The up arrow is anchored at its bottom, so it sits above topArrowY.
    if (this.itemCount > this.visibleCount)
      if (this.hasFlag((byte) 8)) {
        if (this.arrowUpHighlightedImage != null)
          GameScreen.drawImage(g, this.arrowUpHighlightedImage, this.centerX, this.topArrowY, Graphics.BOTTOM | Graphics.HCENTER);
      } else if (this.arrowUpImage != null)
        GameScreen.drawImage(g, this.arrowUpImage, this.centerX, this.topArrowY, Graphics.BOTTOM | Graphics.HCENTER);
    if (this.itemCount > this.visibleCount)
      if (this.hasFlag((byte) 16)) {
        if (this.arrowDownHighlightedImage != null)
          GameScreen.drawImage(g, this.arrowDownHighlightedImage, this.centerX, this.bottomArrowY, Graphics.TOP | Graphics.HCENTER);
      } else if (this.arrowDownImage != null)
        GameScreen.drawImage(g, this.arrowDownImage, this.centerX, this.bottomArrowY, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Loads the theme images and, in layout 2, sizes the selection bar from the grid line image and
   * refits the view. setupList calls it before computing positions, and a later call after a theme
   * change reloads the images.
   */
  public final void reset() {
    // images are reloaded whenever the theme changes
    if (this.arrowUpImage == null || this.loadedThemeId != PuzzleScreen.theme)
      this.arrowUpImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(PuzzleScreen.theme).append("/arrow_up.png").toString());
    if (this.arrowDownImage == null || this.loadedThemeId != PuzzleScreen.theme)
      this.arrowDownImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(PuzzleScreen.theme).append("/arrow_down.png").toString());
    if (this.arrowUpHighlightedImage == null || this.loadedThemeId != PuzzleScreen.theme)
      this.arrowUpHighlightedImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(PuzzleScreen.theme).append("/arrow_up_highlighted.png").toString());
    if (this.arrowDownHighlightedImage == null || this.loadedThemeId != PuzzleScreen.theme)
      this.arrowDownHighlightedImage = GameScreen.loadImage(new StringBuffer("/Theme_").append(PuzzleScreen.theme).append("/arrow_down_highlighted.png").toString());
    if (this.layoutMode == 2) {
      if (this.gridHorizontalLine == null || this.loadedThemeId != PuzzleScreen.theme)
        this.gridHorizontalLine = GameScreen.loadImage(new StringBuffer("/Theme_").append(PuzzleScreen.theme).append("/grid/line_horizontal_6x6_bold.png").toString());
      if (this.gridVerticalLine == null || this.loadedThemeId != PuzzleScreen.theme)
        this.gridVerticalLine = GameScreen.loadImage(new StringBuffer("/Theme_").append(PuzzleScreen.theme).append("/grid/line_vertical_6x6_normal.png").toString());
      // Without a horizontal line image, the previous selectedRowHeight and view stay in place.
      if (this.gridHorizontalLine != null) {
        // The line image's width also serves as the bar height: a 22-pixel-wide image with
        // 12-pixel rows gives a 22-pixel selected row.
        this.selectedRowHeight = this.gridHorizontalLine.getWidth();
        if (this.selectedRowHeight < this.itemHeight)
          this.selectedRowHeight = this.itemHeight;
        this.viewTop = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
        this.viewHeight = (this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap);
        // gridShiftStep divides the extra height by the 5-pixel speed and then halves it: (22 -
        // 12) / 5 / 2 = 1. Any difference under 10 gives 0.
        if (this.selectedRowHeight > this.itemHeight)
          this.gridShiftStep = (byte) ((this.selectedRowHeight - this.itemHeight) / 5 / 2);
        else
          this.gridShiftStep = 0;
        // stepThreshold goes back to stepLength, so a step stays itemHeight + itemGap long even
        // with the taller row.
        this.stepThreshold = this.stepLength;
      }
    }
    // Recording the theme last means a later call with the same theme skips every load.
    this.loadedThemeId = PuzzleScreen.theme;
  }

  /**
   * Works in two modes. Short lists move at once, while long lists start or extend an animated
   * scroll that update carries out.
   */
  public final void keyPressed(int key) {
    // Short lists move the selection at once. UP moves up and DOWN moves down, both wrapping and
    // skipping disabled items.
    if (this.itemCount <= this.visibleCount) {
      if (key == Canvas.UP) {
        this.animationTick = 0;
        // start ends the skip loop after one full round, so if every other item is disabled the
        // selection comes back to where it was.
        byte start = this.selectedIndex;
        this.selectedIndex--;
        if (this.selectedIndex < 0)
          this.selectedIndex = (byte) (this.itemCount - 1);
        // skip disabled items, stopping after a full round
        for (; this.disabledItems[this.selectedIndex] == 1; ) {
          this.selectedIndex--;
          if (this.selectedIndex < 0)
            this.selectedIndex = (byte) (this.itemCount - 1);
          if (this.selectedIndex == start)
            break;
        }
        this.refreshVisibleItems();
      } else if (key == Canvas.DOWN) {
        this.animationTick = 0;
        byte start = this.selectedIndex;
        this.selectedIndex++;
        if (this.selectedIndex >= this.itemCount)
          this.selectedIndex = 0;
        for (; this.disabledItems[this.selectedIndex] == 1; ) {
          this.selectedIndex++;
          if (this.selectedIndex >= this.itemCount)
            this.selectedIndex = 0;
          if (this.selectedIndex == start)
            break;
        }
        this.refreshVisibleItems();
      } else if (key == -5 || key == -6 && this.softLeftConfirms)
        this.confirmed = true;
      // Key code -5 always confirms, and -6 confirms only while softLeftConfirms is set. Returning
      // here keeps short lists out of the scroll handling below.
      return;
    }
    if (key == Canvas.UP) {
      // Starting a scroll sets the running and direction flags and queues one step. update moves
      // the selection when that step ends.
      if (!this.hasFlag((byte) 32)) {
        this.animationTick = 0;
        this.setFlag((byte) 32);
        this.setFlag((byte) 8);
        scrollOffset = 0;
        this.scrollPixels = 0;
        this.queuedSteps++;
      } else {
        // A press during a scroll adds a step, up to 4 in total. A press against the running
        // direction zeroes the queue, so the scroll stops once the current step ends instead of
        // reversing.
        if (this.queuedSteps + 1 < 5)
          this.queuedSteps++;
        if (this.hasFlag((byte) 16))
          this.queuedSteps = 0;
      }
      // The window is rebuilt, but the selection does not change until update finishes the step.
      this.refreshVisibleItems();
    } else if (key == Canvas.DOWN) {
      if (!this.hasFlag((byte) 32)) {
        this.animationTick = 0;
        this.setFlag((byte) 32);
        this.setFlag((byte) 16);
        scrollOffset = 0;
        this.scrollPixels = 0;
        this.queuedSteps++;
      } else {
        if (this.queuedSteps + 1 < 5)
          this.queuedSteps++;
        if (this.hasFlag((byte) 8))
          this.queuedSteps = 0;
      }
      // In long lists, confirm keys are ignored while a scroll runs, so only the item at rest in
      // the centre can be accepted.
      this.refreshVisibleItems();
    } else if ((key == -5 || key == -6 && this.softLeftConfirms) && !this.hasFlag((byte) 32))
      this.confirmed = true;
  }

  /**
   * Short lists map the tap to a row. Long lists test the up arrow, the down arrow and the centre
   * row, and each hit acts like the matching key.
   */
  public final void pointerPressed(int x, int y) {
    if (this.itemCount <= this.visibleCount) {
      int offset;
      for (int k = 0; k < this.itemCount; k++) {
        if (k > this.selectedIndex && this.layoutMode == 2) {
          offset = this.selectedRowHeight - this.itemHeight;
        } else {
          offset = 0;
        }
        // Row k starts at topArrowY + k * step, plus the layout 2 shift below the selection. It
        // spans itemHeight pixels, or selectedRowHeight on the selected row, and disabled rows do
        // not react.
        if (y >= this.topArrowY + (k * (this.itemHeight + this.itemGap) + offset) && y < this.topArrowY + k * (this.itemHeight + this.itemGap) + (k == this.selectedIndex && this.layoutMode == 2 ? this.selectedRowHeight : this.itemHeight) + offset && this.disabledItems[k] != 1) {
          // a first tap selects the row, a second tap on it confirms
          if (this.selectedIndex != k) {
            // Selecting by tap rebuilds no window and leaves animationTick alone, unlike the keys.
            this.selectedIndex = (byte) k;
            return;
          }
          this.keyPressed(-5);
          return;
        }
      }
      return;
    }
    // Arrow hit areas are twice the image size. For a 10 by 8 arrow, the up area spans x from
    // centerX - 10 to centerX + 10 and y from topArrowY - 16 to topArrowY.
    if (x >= this.centerX - this.arrowUpImage.getWidth() && x < this.centerX + this.arrowUpImage.getWidth() && y >= this.topArrowY - (this.arrowUpImage.getHeight() << 1) && y < this.topArrowY) {
      this.keyPressed(Canvas.UP);
    }
    if (x >= this.centerX - this.arrowDownImage.getWidth() && x < this.centerX + this.arrowDownImage.getWidth() && y >= this.bottomArrowY && y < this.bottomArrowY + (this.arrowDownImage.getHeight() << 1)) {
      this.keyPressed(Canvas.DOWN);
    }
    // A tap on the centre row confirms at rest. The row is full width in layout 2 and itemWidth
    // wide otherwise. Taps on other rows of a long list do nothing.
    if (!this.hasFlag((byte) 32) && x >= this.centerX - (this.layoutMode == 2 ? this.width / 2 : this.itemWidth / 2) && x < this.centerX + (this.layoutMode == 2 ? this.width / 2 : this.itemWidth / 2) && y >= this.centerY - (this.layoutMode == 2 ? this.selectedRowHeight / 2 : this.itemHeight / 2) && y < this.centerY + (this.layoutMode == 2 ? this.selectedRowHeight / 2 : this.itemHeight / 2)) {
      this.keyPressed(-5);
    }
  }

  /**
   * Fills the bar and tiles the horizontal grid line along its top and bottom edges. Each tile
   * advances by the image width minus its height, so neighbouring tiles overlap. That step must be
   * positive, so the image has to be wider than it is tall.
   */
  private void drawSelectionBar(Graphics g, int x, int y, int barWidth) {
    GameScreen.setColor(g, 0xffd888);
    GameScreen.fillRect(g, x - barWidth / 2, y, barWidth, this.selectedRowHeight);
    int step = this.gridHorizontalLine.getWidth() - this.gridHorizontalLine.getHeight();
    // One extra tile covers the remainder: a 22 by 2 image steps 20, so a 176-pixel bar takes 176
    // / 20 + 1 = 9 tiles, reaching 180 pixels.
    int tiles = barWidth / step + 1;
    // tile the line image along the top and bottom edges of the bar
    for (int tile = 0; tile < tiles; tile++) {
      GameScreen.drawImage(g, this.gridHorizontalLine, x - barWidth / 2 + tile * step, y, Graphics.TOP | Graphics.LEFT);
      GameScreen.drawImage(g, this.gridHorizontalLine, x - barWidth / 2 + tile * step, (y + this.selectedRowHeight) - this.gridHorizontalLine.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

  }

  /**
   * Marks item index as disabled and updates the visible slots. Indices at or past the item count are
   * ignored.
   */
  public final void disableItem(int index) {
    // Needs the arrays from setupList, and a later setupList clears every mark.
    if (index >= this.disabledItems.length) {
      return;
    } else {
      this.disabledItems[index] = 1;
      this.refreshVisibleItems();
      return;
    }
  }

  /**
   * Replaces one item's text and recomputes its cut text with the current fontIndex. Indices
   * outside the list, negative ones included, are ignored. Valid only after setupList has
   * allocated the arrays.
   */
  public final void setItemText(String message, int index) {
    if (index < 0 || index >= this.disabledItems.length) {
      return;
    } else {
      this.items[index] = message;
      if (this.truncateText) {
        int maxWidth = GameScreen.screenWidth;
        if (this.layoutMode == 1) {
          maxWidth = this.itemWidth;
        }
        this.truncatedItems[index] = this.items[index];
        for (int end = 0; end < this.items[index].length(); end++) {
          if (this.font.stringWidth(this.items[index].substring(0, end + 1), this.fontIndex) >= maxWidth) {
            this.truncatedItems[index] = new StringBuffer(String.valueOf(this.items[index].substring(0, end - 3))).append("...").toString();
            break;
          }
          this.truncatedItems[index] = this.items[index].substring(0, end + 1);
        }

      }
      // The window is refreshed so that a visible slot shows the new text at once.
      this.refreshVisibleItems();
      return;
    }
  }

  /**
   * Moves the vertical centre to y and recomputes every row and arrow position. viewTop always
   * uses the layout 2 formula, and viewHeight is unchanged.
   */
  public final void setCenterY(int y) {
    this.centerY = y;
    this.viewTop = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
    // Moving the centre from 100 to 120 shifts every position by 20. In the earlier example,
    // firstRowY goes from 60 to 80.
    switch (this.layoutMode) {
      case 2:
        this.firstRowY = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
        this.upperRowY = this.centerY - ((this.visibleCount + 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
        this.topArrowY = this.centerY - ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
        this.bottomArrowY = this.centerY + ((this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap)) / 2;
        this.listTopY = this.centerY - ((this.visibleCount + 1) * (this.itemHeight + this.itemGap) + this.selectedRowHeight) / 2;
        break;

      default:
        this.firstRowY = this.centerY - (this.visibleCount * (this.itemHeight + this.itemGap)) / 2;
        this.upperRowY = this.centerY - ((this.visibleCount + 2) * (this.itemHeight + this.itemGap)) / 2;
        this.topArrowY = this.centerY - (this.visibleCount * (this.itemHeight + this.itemGap)) / 2;
        this.bottomArrowY = this.centerY + (this.visibleCount * (this.itemHeight + this.itemGap)) / 2;
        this.listTopY = this.centerY - ((this.visibleCount + 2) * (this.itemHeight + this.itemGap)) / 2;
        break;
    }
  }

  /**
   * Returns the row block height plus both arrow heights when the list scrolls. In the layout 2
   * example that is 4 * 14 + 24 = 80 pixels before the arrows, and plain rows would give 5 * 14 =
   * 70.
   */
  public final int getListHeight() {
    int arrowsHeight = this.itemCount <= this.visibleCount ? 0 : this.arrowUpImage.getHeight() + this.arrowDownImage.getHeight();
    if (this.layoutMode == 2) {
      return (this.visibleCount - 1) * (this.itemHeight + this.itemGap) + (this.selectedRowHeight + this.itemGap) + arrowsHeight;
    }
    return this.visibleCount * (this.itemHeight + this.itemGap) + arrowsHeight;
  }

  /**
   * Takes a handle on the shared font tables, which PuzzleScreen fills for the current theme.
   */
  private void loadFont() {
    this.font = new BitmapFont();
  }
}
