/*
 * Keeps a list of form rows (Panel objects held in a Vector), each with a row of cells such as
 * sprite items, choice menus and number fields, and hands the shared layout state to one
 * FormLayout context. Rows are built by addRow and then the add methods, which always append a
 * cell to the last row; layout() then measures columns and places every row. Each frame, render()
 * runs the timer, dispatches an update event, applies pending and automatic scrolling, and then
 * erases and paints. Focus is held in focusIndex; the focused row gets flag bit 2, and a row
 * flagged 0x80 just above it is marked and refreshed along with it. Events are integer codes sent
 * through dispatchLocal to the context first and then to the rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class ItemList
{
  /**
   * Rows in insertion order; each element is a Panel and every index-based method reads it through
   * getItem.
   */
  private Vector items = new Vector();
  /**
   * Index of the focused row, or -1 for none; a value outside the row range is allowed and makes
   * the focus methods do nothing.
   */
  private int focusIndex;
  /**
   * Cleared by reset when a handler reports busy; render sets it again on the first frame where no
   * handler reports busy, and most focus changes are skipped while it is false.
   */
  boolean active;
  FormLayout context;
  /**
   * Only used by setCapacity to presize the row vector.
   */
  private int rowCapacity;
  int columnCapacity;
  int choiceCapacity;

  public ItemList(Rect2 rect, Painter painter, int arrowMode)
  {
    // Uses -1 for no focus, starts active, and asks for no preallocation.
    this.context = new FormLayout(rect, painter, arrowMode);
    this.focusIndex = -1;
    this.active = true;
    this.setCapacity(0, 0, 0);
  }

  /**
   * Writes the horizontal extent of a row into rect while keeping the row's own top and height.
   * With layout flag 0x200000 it runs from the first cell's left edge to the last cell's right
   * edge (first cell at 10, last cell at 80 with width 30 gives left 10, width 100); otherwise it
   * spans the whole viewport width from 0. Rows without cells keep their own bounds in the first
   * case.
   */
  private void getRowBounds(int index, Rect2 rect)
  {
    Panel item = getItem(index);
    rect.copyFrom(item.bounds);
    if ((this.context.layoutFlags & 0x200000) != 0) {
      if (item.children.size() > 0) {
        rect.left = ((BaseFilter)item.children.firstElement()).bounds.left;
        rect.width = ((item.lastChild().bounds.left + item.lastChild().bounds.width) - rect.left);
      }
    }
    else {
      rect.left = 0;
      rect.width = this.context.viewport.width;
    }
  }

  /**
   * Sets the focus bar around the focused row in screen coordinates. When reveal is true the
   * rectangle is adjusted against the visible origin before use; when false, a row that is no
   * longer fully inside the view hides the bar. Rows with no cells always hide it.
   */
  private void updateFocus(boolean reveal) {
    if (getItem(this.focusIndex).children.size() > 0) {
      Rect2 rect = new Rect2();
      getRowBounds(this.focusIndex, rect);
      if (reveal) {
        rect.keepInside(this.context.origin, false);
      }
      else
        if (!rect.contains(this.context.origin)) {
          this.context.setBarBounds(null);
          return;
        }
      this.context.toScreen(rect);
      this.context.setBarBounds(rect);
    }
    else {
      this.context.setBarBounds(null);
    }
  }

  private void placeArrows(Rect2 rect)
  {
    // Left arrow sits to the left of rect, separated by arrowGapLeft, and right arrow sits past
    // its right edge after arrowGapRight; both are centred vertically, so a rect at top 40 with
    // height 20 and a 10-high arrow gives an arrow top of 45.
    this.context.choiceArrowLeft.setPosition(rect.left - this.context.arrowGapLeft - this.context.choiceArrowLeft.bounds.width, rect.top + (rect.height - this.context.choiceArrowLeft.bounds.height) / 2);

    this.context.choiceArrowRight.setPosition(rect.left + rect.width + this.context.arrowGapRight, rect.top + (rect.height - this.context.choiceArrowRight.bounds.height) / 2);
  }

  public final void revealFocus()
  {
    // Event 3 goes to the arrows first, so they stay in that state unless a qualifying menu is
    // found below.
    this.context.dispatchChoiceArrows(3, false, false, 4, 0, 0, null, null, null);
    // Nothing more is done when the focused row has flag 0x80000000 set or its bounds are not
    // fully inside the view.
    if ((UiStyles.isInRange(this.focusIndex, 0, this.items.size() - 1)) && ((getItem(this.focusIndex).flags & 0x80000000) == 0)) {
      Panel item = getItem(this.focusIndex);
      Rect2 rect = new Rect2();
      getRowBounds(this.focusIndex, rect);
      if (rect.contains(this.context.origin)) {
        for (int i = 0; i < item.children.size(); i++) {
          BaseFilter filter = item.childAt(i);
          // Only the first choice menu (kind 1) with at least two options gets arrows; they frame
          // its selected option across and the whole menu vertically, and the early return skips
          // any later menus.
          if ((filter.kind == 1) && (((CircularMenu)filter).items.size() > 1)) {
            CircularMenu menu = (CircularMenu)filter;
            placeArrows(new Rect2(menu.getSelectedItem().bounds.left, menu.bounds.top, menu.getSelectedItem().bounds.width, menu.bounds.height));

            this.context.toScreen(this.context.choiceArrowLeft.bounds);
            this.context.toScreen(this.context.choiceArrowRight.bounds);
            this.context.dispatchChoiceArrows(2, false, false, 4, 0, 0, null, null, null);
            return;
          }
        }
      }
    }
  }

  /**
   * Lays out in two passes. The first measures column widths, row widths and the total content
   * size, and passes that size to relayout; the second places the header and every row top to
   * bottom. Rows flagged 0x2000 continue the line of the row before them and share its top; group
   * frames (firstRow to lastRow) are measured and placed as one block.
   */
  public final void layout()
  {
    // sizes holds the total content width and height; widestRow is the right edge of the widest
    // row, and later becomes the span given to each row's layout.
    int[] sizes = new int[2];
    int[] widestRow = new int[1];
    int lineHeight = 0;
    int lineWidth = 0;
    int stackedHeight = 0;
    int wrapperIndex = 0;
    widestRow[0] = 0;
    sizes[1] = 0;
    sizes[0] = 0;
    // Measure column widths; the pass past the last column closes each row.
    this.context.columnWidths = new int[this.context.maxColumns];
    for (int col = 0; col <= this.context.columnWidths.length; col++) {
      if (col < this.context.columnWidths.length) {
        this.context.columnWidths[col] = 0;
      }
      // Index -1 stands for the header, so it adds to column widths and content width; its height
      // is never added to sizes[1] because those steps need itemIndex >= 0.
      for (int itemIndex = -1; itemIndex < this.items.size(); itemIndex++) {
        Panel item = itemIndex < 0 ? this.context.header : getItem(itemIndex);
        // Rows with fewer cells than maxColumns skip the columns they lack and are only closed in
        // the final pass, where col equals the column count.
        if ((item == null) || (item.children.size() == 0) || ((col >= item.children.size()) && (col < this.context.columnWidths.length)))
        {
          continue;
        }

        if (col == 0) {
          // At column 0 the row width is reset and then used as the left offset of the next
          // column: with widths 50 and 30 and a gap of 4, column 1 starts at 54 and column 2 at
          // 88.
          item.bounds.setSize(0, 0);
        }
        else if (col >= item.children.size()) {
          // end is the row's right edge: a single-column layout adds the last cell's width, a row
          // with every column adds the last column width, and a shorter row takes the widest row
          // found.
          int end;
          if (this.context.columnWidths.length == 1) {
            end = item.bounds.width + item.lastChild().bounds.width;
          }
          else if (item.children.size() == this.context.columnWidths.length) {
            end = item.bounds.width + this.context.columnWidths[(this.context.columnWidths.length - 1)];
          }
          else {
            end = widestRow[0];
          }
          if (item.background != null) {
            if ((this.context.layoutFlags & 0x100000) != 0) {
              item.background.measure(end, item.bounds.height);
            }
            else {
              item.background.measure(widestRow[0], item.bounds.height);
            }
          }
          lineWidth = Math.max(end, lineWidth);
          if (item.background != null) {
            lineWidth = Math.max(item.background.bounds.width, lineWidth);
          }

          // A full row ends up as the sum of its column offsets, while a shorter row is stretched
          // to the widest row.
          if (this.context.columnWidths.length == item.children.size()) {
            item.bounds.width += this.context.columnWidths[(col - 1)];
          }
          else {
            item.bounds.width = widestRow[0];
          }
          if (itemIndex >= 0) {
            lineHeight = Math.max(item.bounds.height, lineHeight);
            if (item.background != null) {
              lineHeight = Math.max(item.background.bounds.height, lineHeight);
            }
            // A line closes when the next row does not continue it (no 0x2000) or this is the last
            // row; its tallest member is then added to stackedHeight, with rowGap placed between
            // lines.
            if ((itemIndex == this.items.size() - 1) || ((~getItem(itemIndex + 1).flags & 0x2000) != 0))
            {
              if (stackedHeight > 0) {
                stackedHeight += this.context.rowGap;
              }
              stackedHeight += lineHeight;
              lineHeight = 0;
            }
          }
          // Rows outside any group frame, before the next group starts, add their lines to the
          // totals at once; rows inside a group keep adding up until its last row.
          if ((wrapperIndex >= this.context.groupFrames.size()) || (itemIndex < this.context.groupFrame(wrapperIndex).firstRow))
          {
            if (itemIndex >= 0) {
              if (sizes[1] > 0) {
                sizes[1] += this.context.rowGap;
              }
              sizes[1] += stackedHeight;
            }
            sizes[0] = Math.max(lineWidth, sizes[0]);
            stackedHeight = 0;
            lineWidth = 0;
          }
          else if (itemIndex == this.context.groupFrame(wrapperIndex).lastRow)
          {
            ItemSlot slot = this.context.groupFrame(wrapperIndex);
            // At a group's last row the frame is measured around the width and height gathered for
            // the group, and the larger of the frame and its content is added to the totals before
            // moving on to the next group.
            slot.frame.contentFlags |= 1073741824;

            slot.frame.measure(lineWidth, stackedHeight);
            slot.bounds.setSize(lineWidth, stackedHeight);
            int frameWidth = Math.max(slot.frame.bounds.width, lineWidth);
            int frameHeight = Math.max(slot.frame.bounds.height, stackedHeight);
            if (sizes[1] > 0) {
              sizes[1] += this.context.rowGap;
            }
            sizes[1] += frameHeight;
            sizes[0] = Math.max(frameWidth, sizes[0]);
            lineWidth = 0;
            stackedHeight = 0;
            wrapperIndex++;
          }
          continue;
        }
        else
        {
          // Moves the running offset past the previous column and its gap so that the cell at col
          // is placed after it.
          item.bounds.width += this.context.columnWidths[(col - 1)] + this.context.columnGap;
        }

        BaseFilter child = item.childAt(col);
        item.bounds.height = Math.max(child.bounds.height, item.bounds.height);
        // The last cell of a shorter row is left out of the column width, so it can run past its
        // column without widening that column for other rows.
        if ((col < item.children.size() - 1) || (item.children.size() == this.context.columnWidths.length))
        {
          this.context.columnWidths[col] = Math.max(child.bounds.width, this.context.columnWidths[col]);
        }

        if (col == item.children.size() - 1) {
          widestRow[0] = Math.max(item.bounds.width + child.bounds.width, widestRow[0]);
        }
      }
    }
    this.context.relayout(sizes[0], sizes[1], 0);
    // Position the header, then each row.
    int span = widestRow[0];
    Rect2 rect = new Rect2();
    Rect2 groupRect = new Rect2();
    int slotIndex = 0;
    int groupLastRow = -1;
    int rowExtent = 0;
    if ((this.context.header != null) && (this.context.header.children.size() > 0)) {
      rect.set(this.context.headerArea.left, this.context.headerArea.top, this.context.origin.width, this.context.headerArea.height);

      this.context.header.layout(rect, span, this.context.headerArea.height);
      for (int idx = 0; idx < this.context.headerBorders.size(); idx++) {
        LayerNode border = (LayerNode)this.context.headerBorders.elementAt(idx);
        BaseFilter child = this.context.header.childAt(idx);
        // Each header border is sized to the width of the header cell at the same index and
        // aligned to it, shifted by the focus bar's bottom margin with the sign reversed.
        border.measureAndAlign(child.bounds.width, border.bounds.height, child.bounds, 1, 2, 0, -this.context.focusBar.margins.bottom);
      }
    }

    rect.set(0, 0, this.context.origin.width, 0);
    groupRect.set(0, 0, this.context.origin.width, 0);
    for (int idx = 0; idx < this.items.size(); idx++) {
      Panel item = getItem(idx);
      if ((item == null) || (item.children.size() == 0)) {
        continue;
      }

      // When a group begins, its slot and frame are aligned within a band starting at the current
      // top and as tall as the larger of the two, and the row cursor then moves to the aligned
      // slot top.
      if ((slotIndex < this.context.groupFrames.size()) && (idx == this.context.groupFrame(slotIndex).firstRow)) {
        ItemSlot slot = this.context.groupFrame(slotIndex);
        groupLastRow = slot.lastRow;
        groupRect.top = rect.top;
        groupRect.height = Math.max(slot.bounds.height, slot.frame.bounds.height);
        slot.bounds.alignTo(groupRect, 1, 1);
        slot.frame.alignWithin(groupRect, 1, 1, 0, 0);
        if (this.context.scene != null) {
          // The slot's screen rectangle is registered with the scene only when these frame content
          // flag tests pass, including the second content's flags when bit 0x4000000 is set.
          if (((slot.frame.contentFlags & 0x4000000) == 0) && ((slot.frame.contentFlags & 0x100000) == 0) || ((((slot.frame.contentFlags & 0x4000000) != 0)) && ((((DualContent)slot.frame.content).secondFlags & 0x100000) == 0)))
          {
            Rect2 copy = new Rect2(slot.bounds);
            this.context.toScreen(copy);
            this.context.scene.addOpaqueArea(new Integer(16711935), copy, 16777216);
          }
        }
        rect.top = slot.bounds.top;
      }

      // Only a row that starts a line measures the line: it scans itself and the following 0x2000
      // rows, and the height takes member backgrounds into account while rowExtent does not;
      // continuation rows reuse these values.
      if ((~item.flags & 0x2000) != 0) {
        int j = idx;
        rect.height = 0;
        rowExtent = 0;

        for (; j < this.items.size() && ((j <= idx) || ((~getItem(j).flags & 0x2000) == 0)); j++) {
          Panel member = getItem(j);
          rowExtent = Math.max(member.bounds.height, rowExtent);
          rect.height = Math.max(member.bounds.height, rect.height);
          if (member.background != null) {
            rect.height = Math.max(member.background.bounds.height, rect.height);
          }
        }
      }
      item.layout(rect, span, rowExtent);
      // After a group's last row the cursor jumps below the whole group band; otherwise it moves
      // down one line only when the next row starts a new line, so continuation rows stay on the
      // same top.
      if (idx == groupLastRow) {
        rect.top = (groupRect.top + groupRect.height + this.context.rowGap);
        slotIndex++;
      }
      else if ((idx < this.items.size() - 1) && ((~getItem(idx + 1).flags & 0x2000) != 0)) {
        rect.top += rect.height + this.context.rowGap;
      }
    }

    // With no focus and layout flag 0x40000 the choice arrows frame the title instead of a row.
    if ((this.focusIndex == -1) && ((this.context.layoutFlags & 0x40000) != 0)) {
      placeArrows(this.context.title.bounds);
    }
    else if (UiStyles.isInRange(this.focusIndex, 0, this.items.size() - 1)) {
      updateFocus(true);
      revealFocus();
    }

    // The view returns to the top of the content after every layout, and the scroll thumb is then
    // placed for that position.
    this.context.origin.setPosition(0, 0);
    this.context.layoutScrollThumb();
  }

  /**
   * Sends event 2 to the focused row and, when the row above it is flagged 0x80, to that row as
   * well, which matches the pairs marked by setFocusIndex and releaseFocus.
   */
  private void refreshPair() {
    getItem(this.focusIndex).broadcast(2, true, false, 2, 0, 0, null, null, null);

    if ((UiStyles.isInRange(this.focusIndex - 1, 0, this.items.size() - 1)) && ((getItem(this.focusIndex - 1).flags & 0x80) != 0))
    {
      getItem(this.focusIndex - 1).broadcast(2, true, false, 2, 0, 0, null, null, null);
    }
  }

  /**
   * Decides which rows get an event. Types 0, 1, 5, 6, 8, 9 and 11 reach only visible rows; erase
   * (4) reaches rows with cells that overlap shownView, the view saved at the start of render;
   * type 7 with layout flag 0x80000 reaches only rows out of view; every other type reaches every
   * row.
   */
  private boolean canDispatch(int type, int index)
  {
    boolean visibleOnly = false;
    switch (type) {
    case 0:
    case 1:
    case 5:
    case 6:
    case 8:
    case 9:
    case 11:
      visibleOnly = true;

    default:
      break;
    }
    if (visibleOnly) {
      return isVisible(index);
    }
    boolean isErase = false;
    switch (type) {
    case 4:
      isErase = true;

    default:
      break;
    }
    if (isErase) {
      Panel item = getItem(index);
      if (item.children.size() == 0) {
        return false;
      }
      return item.bounds.intersects(this.context.shownView);
    }
    if ((type == 7) && ((this.context.layoutFlags & 0x80000) != 0))
    {
      return !isVisible(index);
    }
    return true;
  }

  public final void dispatchEvent(int type, boolean flagA, boolean flagB, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3)
  {
    // Every eligible row gets dispatch before any row gets broadcast, because the second loop only
    // starts after the first one ends.
    for (int idx = 0; idx < this.items.size(); idx++) {
      if (canDispatch(type, idx)) {
        getItem(idx).dispatch(type, flagA, flagB, arg1, arg2, arg3, obj1, obj2, obj3);
      }
    }

    for (int idx = 0; idx < this.items.size(); idx++) {
      if (canDispatch(type, idx)) {
        getItem(idx).broadcast(type, flagA, flagB, arg1, arg2, arg3, obj1, obj2, obj3);
      }
    }

    // Focus decorations get the event when the title carries the arrows (no focus, flag 0x40000)
    // or when the list is active and a row is focused.
    if (((this.focusIndex == -1) && ((this.context.layoutFlags & 0x40000) != 0)) || ((this.active) && (UiStyles.isInRange(this.focusIndex, 0, this.items.size() - 1))))
    {
      this.context.dispatchFocusDecor(type, flagA, flagB, arg1, arg2, arg3, obj1, obj2, obj3);

    }
  }

  private void dispatchLocal(int type, boolean flagA, boolean flagB, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3)
  {
    Rect2 rect = new Rect2();

    // For paint, obj2 becomes the context bounds cut to the given clip, or the whole context
    // bounds when the clip is null.
    if (type == 5) {
      rect.copyFrom(this.context.bounds);

      if (obj2 != null) {
        ((Rect2)obj2).intersection(rect, rect);
      }
      obj2 = rect;
    }
    // The context is handled before the rows, and flagB and the three int arguments are always
    // passed as false and 0.
    this.context.dispatchAll(type, flagA, false, 0, 0, 0, obj1, obj2, obj3);
    dispatchEvent(type, flagA, false, 0, 0, 0, obj1, obj2, obj3);
  }

  public final void paint(Graphics graphics, boolean all, Rect2 clip)
  {
    // The clip goes in obj2 and the Graphics in obj3, as dispatchLocal expects for paint.
    dispatchLocal(5, all, false, 0, 0, 0, null, clip, graphics);
  }

  public final void notifyEnter() {
    dispatchLocal(6, false, false, 0, 0, 0, null, null, null);
  }

  public final void notifyLeave(boolean flag) {
    dispatchLocal(7, false, false, 0, 0, 0, null, null, null);
  }

  /**
   * Releases focus, sends event 11, then clears busy before event 9 so any handler can claim it; a
   * busy answer makes the list inactive until render sees busy stay clear, otherwise the same
   * index is focused again.
   */
  public final void reset()
  {
    releaseFocus(true);
    dispatchLocal(11, true, false, 0, 0, 0, null, null, null);
    this.context.busy = false;
    dispatchLocal(9, true, false, 0, 0, 0, null, null, null);
    if (this.context.busy) {
      this.active = false;
    }
    else {
      setFocusIndex(this.focusIndex, true);
    }
  }

  public final void slideInNow(int index, int kind, int speedX, int speedY)
  {
    slideIn(index, 0, speedX, speedY, true);
  }

  /**
   * Broadcasts event 8 to a row with cells, carrying the delay, the two speeds and the row bounds.
   */
  public final void slideIn(int index, int delay, int speedX, int speedY, boolean cur)
  {
    if (getItem(index).children.size() > 0) {
      getItem(index).broadcast(8, true, false, delay, speedX, speedY, getItem(index).bounds, null, null);
    }
  }

  public final void startBlink(int index, int duration, int interval, boolean cur) {
    if (getItem(index).children.size() > 0) {
      getItem(index).broadcast(12, true, false, -1, 500, 0, null, null, null);
    }
  }

  /**
   * Queries work by clearing context.busy, broadcasting the query event and reading busy back,
   * which any handler may have set; a row with no cells always answers false.
   */
  public final boolean isSliding(int index) {
    this.context.busy = false;
    if (getItem(index).children.size() > 0) {
      getItem(index).broadcast(15, false, false, 0, 0, 0, null, null, null);
    }

    return this.context.busy;
  }

  // true while a row node blinks (event 16: its blink is active; startBlink starts it)
  public final boolean isBlinking(int index) {
    this.context.busy = false;
    if (getItem(index).children.size() > 0) {
      getItem(index).broadcast(16, false, false, 0, 0, 0, null, null, null);
    }

    return this.context.busy;
  }

  /**
   * New rows go to the end; every later add method fills the last row.
   */
  public final void addRow(int flags, LayerNode board) {
    Panel item = new Panel(flags, this, board);
    this.items.addElement(item);
  }

  public final void removeLastItem() {
    if (this.items.size() > 0)
      this.items.removeElementAt(this.items.size() - 1);
  }

  /**
   * Only newly set bits count. When bit 0x1000 is newly set, or bit 0x1 is newly set on a row
   * without 0x1000, the focused row gives focus to the next enabled row and any other row gets
   * event 2 with argument 1. Setting a bit that is already set does nothing.
   */
  public final void setFlags(int index, int flags)
  {
    Panel item = getItem(index);
    int added = flags & ~item.flags;
    item.flags |= added;
    if (((added & 0x1000) != 0) || (((~item.flags & 0x1000) != 0) && ((added & 0x1) != 0)))
    {
      if (index == this.focusIndex) {
        moveFocus(1, true);
      }
      else {
        item.handle(2, false, false, 1, 0, 0, null, null, null);
      }
    }
  }

  public final void clearFlags(int index, int flags)
  {
    // Only bits that were set count as cleared.
    Panel item = getItem(index);
    int cleared = flags & item.flags;
    item.flags &= ~cleared;
    // When 0x1000 (4096) is cleared, setFlags adds 4096 to rows before it back to the first one
    // that is not a continuation, but only if this row itself continues a line, and then to every
    // following continuation row.
    if ((cleared & 0x1000) != 0) {
      if ((item.flags & 0x2000) != 0) {
        int k = index - 1;
        while (k >= 0) {
          setFlags(k, 4096);
          if ((~getItem(k).flags & 0x2000) != 0) {
            break;
          }
          k--;
        }
      }
      int k = index + 1;

      while ((k < this.items.size()) && ((~getItem(k).flags & 0x2000) == 0)) {
        setFlags(k, 4096);
        k++;
      }
    }
    // The cleared row gets event 2 with argument 2 when 0x1000 was cleared, or argument 1 when
    // only bit 0x1 was cleared on a row without 0x1000.
    if ((cleared & 0x1000) != 0) {
      item.handle(2, false, false, 2, 0, 0, null, null, null);
    }
    else if (((~item.flags & 0x1000) != 0) && ((cleared & 0x1) != 0)) {
      item.handle(2, false, false, 1, 0, 0, null, null, null);
    }
  }

  public final boolean isEnabled(int index)
  {
    // A row can take focus only if it has cells and none of bits 0x1, 0x8, 0x80 and 0x1000 is set;
    // rows from addIntegerItem carry 0x8 and so never take focus.
    if ((getItem(index).children.size() > 0) && ((getItem(index).flags & 0x1089) == 0))
    {
      return true;
    }

    return false;
  }

  /**
   * Moves |step| candidates in the direction of step and then on until an enabled row turns up,
   * returning it. Without layout flag 0x1 the index wraps (5 rows, focus 4, step 1 gives candidate
   * 0); with it, it stops at either end and returns the last enabled row passed, or the current
   * focus. After one full sweep past the step count it returns the best found so far. Callers must
   * have at least one row, since the modulo divides by the row count.
   */
  private int findNextIndex(int step)
  {
    int result = this.focusIndex;

    int dir = UiStyles.signOf(step);
    int candidate = this.focusIndex + dir;

    int counted = 0;
    int searched = 0;

    while (true) {
      if ((this.context.layoutFlags & 0x1) == 0) {
        candidate %= this.items.size();
        if (candidate < 0) {
          candidate += this.items.size();
        }
      }
      else if ((candidate < 0) || (candidate >= this.items.size()))
        return result;
      if (counted != step) {
        counted += dir;
      }
      if (isEnabled(candidate)) {
        result = candidate;
        if (counted == step) {
          return result;
        }
      }
      if ((counted == step) && (++searched >= this.items.size()))
        return result;
      candidate += dir;
    }
  }

  public final void moveFocus(int step, boolean cur)
  {
    // Does nothing while inactive, for step 0, or without a valid focus.
    if ((!this.active) || (step == 0)) {
      return;
    }
    if (!UiStyles.isInRange(this.focusIndex, 0, this.items.size() - 1)) {
      return;
    }
    int target = findNextIndex(step);

    if (this.focusIndex != target) {

      Rect2 rect = new Rect2();
      getRowBounds(target, rect);
      releaseFocus(cur);
      // When the target row is fully in view, only the decorations and the two affected row pairs
      // get event 2; otherwise every eligible row and the scroll thumb get it before focus moves.
      if (rect.contains(this.context.origin)) {
        this.context.dispatchFocusDecor(2, false, false, 1, 0, 0, null, null, null);

        refreshPair();
        setFocusIndex(target, cur);
        refreshPair();
      }
      else {
        dispatchEvent(2, false, false, 1, 0, 0, null, null, null);
        this.context.handleItemOp(this.context.scrollThumb, 2, false, false, 1, 0, 0, null, null, null);

        setFocusIndex(target, cur);
      }
    }
  }

  public final void scrollBy(int dx, int dy)
  {
    // Only the vertical amount is stored; render applies and clears it on the next frame.
    this.context.pendingScrollY += dy;
  }

  public final void scrollPage(boolean byViewport, int count)
  {
    // A page is the view height, or one line is the default font's line height; rowGap is added
    // and the sum multiplied by count, so line height 12, gap 4 and count -2 scroll by -32.
    int step;
    if (byViewport) {
      step = this.context.origin.height;
    }
    else {
      step = this.context.fontFor(false).lineHeight;
    }
    scrollBy(0, (step + this.context.rowGap) * count);
  }

  /**
   * Unmarks the focused row and its 0x80 partner and toggles the background, but leaves focusIndex
   * unchanged, so a later setFocusIndex can give focus back.
   */
  public final void releaseFocus(boolean cur)
  {
    if (UiStyles.isInRange(this.focusIndex, 0, this.items.size() - 1)) {
      Panel item = getItem(this.focusIndex);
      item.flags &= ~2;
      if ((UiStyles.isInRange(this.focusIndex - 1, 0, this.items.size() - 1)) && ((getItem(this.focusIndex - 1).flags & 0x80) != 0))
      {
        getItem(this.focusIndex - 1).flags &= ~2;
      }
      if (item.background != null) {
        item.background.toggleReverse();
        if (!cur) {
          item.background.restartSequence();
        }
      }
    }
  }

  public final void setFocusIndex(int index, boolean cur)
  {
    // The index is stored first; values out of range such as -1 are kept with no further effect.
    this.focusIndex = index;
    if (UiStyles.isInRange(this.focusIndex, 0, this.items.size() - 1)) {
      Panel item = getItem(this.focusIndex);
      // An empty row, or one flagged 0x1 or 0x1000, hands focus to the next enabled row after it.
      if ((item.children.size() <= 0) || ((item.flags & 0x1001) != 0))
      {

        this.focusIndex = findNextIndex(1);
        item = getItem(this.focusIndex);
      }
      // Marking, the focus bar, decoration event 11, the arrows, the thumb and the background all
      // happen only while active; render calls this again when the list becomes active.
      if (this.active) {
        item.flags |= 2;
        if ((UiStyles.isInRange(this.focusIndex - 1, 0, this.items.size() - 1)) && ((getItem(this.focusIndex - 1).flags & 0x80) != 0))
        {
          getItem(this.focusIndex - 1).flags |= 2;
        }
        updateFocus(true);
        this.context.dispatchFocusDecor(11, false, false, 0, 0, 0, null, null, null);

        revealFocus();
        this.context.layoutScrollThumb();
        if (item.background != null) {
          item.background.toggleReverse();
          if (!cur) {
            item.background.restartSequence();
          }
        }
      }
    }
  }

  /**
   * Returns false with elapsed -1 while auto-scroll is waiting or running; otherwise elapsed is
   * the timer total minus timeX, the time stamped when auto-scroll last stopped.
   */
  public final boolean isAutoScrollDone(int[] elapsed) {
    FormLayout form = this.context;

    if ((form.autoScrollWaiting) || (form.autoScrolling)) {
      if (elapsed != null) {
        elapsed[0] = -1;
      }
      return false;
    }
    if (elapsed != null) {
      elapsed[0] = (form.timer.total(false) - form.autoScroll.timeX);
    }
    return true;
  }

  public final boolean isVisible(int index)
  {
    Panel item = getItem(index);
    // Hidden (0x1000) and empty rows are never visible; otherwise any overlap with the current
    // view counts.
    if (((item.flags & 0x1000) != 0) || (item.children.size() == 0))
    {
      return false;
    }

    return item.bounds.intersects(this.context.origin);
  }

  public final int getFocusIndex() {
    return this.focusIndex;
  }

  public final int getSize() {
    return this.items.size();
  }

  public final void startTimer() {
    // Calls start only when the timer is not already running.
    if (!this.context.timer.running) {
      this.context.timer.start();
    }
  }

  public final void pauseTimer() {
    this.context.timer.pause(false);
  }

  public final void resumeTimer() {
    this.context.timer.resume(true);
  }

  /**
   * Runs one frame. shownView is saved before anything else so erase later uses the view as it was
   * at the start of the frame. Event 0 is sent with busy cleared, so a handler can hold the list
   * inactive after reset.
   */
  public final void render(Graphics graphics)
  {
    boolean activated = false;
    this.context.timer.accumulate(-1);

    this.context.shownView.copyFrom(this.context.origin);
    this.context.busy = false;
    dispatchLocal(0, false, false, 0, 0, 0, null, null, null);
    // The frame in which the list becomes active focuses the stored row again and refreshes it and
    // its decorations.
    if ((!this.active) && (!this.context.busy)) {
      this.active = true;
      activated = true;
      if (this.focusIndex >= 0)
      {
        setFocusIndex(this.focusIndex, true);
        this.context.dispatchFocusDecor(2, false, false, 1, 0, 0, null, null, null);

        refreshPair();
      }
    }

    if ((this.active) && ((this.context.pendingScrollX != 0) || (this.context.pendingScrollY != 0) || (this.context.autoScrollWaiting) || (this.context.autoScrolling)))
    {
      if (this.context.autoScrolling) {
        int[] offsets = new int[2];
        // During auto-scroll the animation's offsets for the current timer total are added to the
        // pending scroll.
        this.context.autoScroll.advance(this.context.timer.total(false), offsets);

        this.context.pendingScrollX += offsets[0];
        this.context.pendingScrollY += offsets[1];
      }

      if ((this.active) && ((this.context.pendingScrollX != 0) || (this.context.pendingScrollY != 0)))
      {
        Rect2 rect = new Rect2(this.context.origin);
        rect.translate(this.context.pendingScrollX, this.context.pendingScrollY);

        // The moved view is kept within the content area, so a scroll past an edge can end up with
        // no movement at all.
        rect.keepInside(this.context.contentArea, true);

        // Only a real move triggers event 2 for all rows and the thumb, a new thumb layout and a
        // focus bar update that hides the bar if the focused row leaves the view.
        if ((rect.left != this.context.origin.left) || (rect.top != this.context.origin.top)) {
          this.context.origin.copyFrom(rect);
          dispatchEvent(2, false, false, 1, 0, 0, null, null, null);
          this.context.handleItemOp(this.context.scrollThumb, 2, false, false, 1, 0, 0, null, null, null);

          this.context.layoutScrollThumb();
          if (UiStyles.isInRange(this.focusIndex, 0, this.items.size() - 1)) {
            updateFocus(false);
            revealFocus();
          }
          // With layout flag 0x80000, rows that left the view get event 7, and unless 0x800000 is
          // also set the rows in view get event 6.
          if ((this.context.layoutFlags & 0x80000) != 0) {
            dispatchEvent(7, true, false, 0, 0, 0, null, null, null);
            if ((this.context.layoutFlags & 0x800000) == 0) {
              dispatchEvent(6, false, false, 0, 0, 0, null, null, null);
            }
          }
        }
      }

      // Pending amounts are cleared even when clamping stopped the move.
      this.context.pendingScrollY = 0;
      this.context.pendingScrollX = 0;
      FormLayout form = this.context;
      if (form.autoScrolling) {
        int reachedX = 0;
        int reachedY = 0;

        if (((form.autoScroll.velocityX < 0) && (form.origin.left <= form.contentArea.left)) || ((form.autoScroll.velocityX > 0) && (form.origin.left + form.origin.width >= form.contentArea.left + form.contentArea.width)))
        {
          reachedX = 1;
        }

        if (((form.autoScroll.velocityY < 0) && (form.origin.top <= form.contentArea.top)) || ((form.autoScroll.velocityY > 0) && (form.origin.top + form.origin.height >= form.contentArea.top + form.contentArea.height)))
        {
          reachedY = 1;
        }

        // Auto-scroll ends once every axis with a velocity has reached its edge of the content
        // area, and the stop time is stored in timeX for isAutoScrollDone.
        if (((form.autoScroll.velocityX == 0) || (reachedX != 0)) && ((form.autoScroll.velocityY == 0) || (reachedY != 0))) {
          form.autoScrolling = false;
          form.autoScroll.timeX = form.timer.total(false);
        }
      }
      else {
        // A waiting auto-scroll starts once the running timer has passed autoScrollDelay since
        // timeX, and both time stamps are reset to now.
        if ((form.autoScrollWaiting) && (form.timer.running) && (form.timer.hasAtLeast(form.autoScroll.timeX, form.autoScrollDelay)))
        {
          form.autoScroll.timeX = form.timer.total(false);
          form.autoScroll.timeY = form.autoScroll.timeX;
          form.autoScrollWaiting = false;
          form.autoScrolling = true;
        }
      }
    }

    // The repaint region list is emptied before erase and after paint, so regions only last within
    // one frame.
    this.context.repaintRegions.removeAllElements();
    // Erase passes the Graphics in obj1, unlike paint, which passes it in obj3.
    dispatchLocal(4, false, false, 0, 0, 0, graphics, null, null);
    paint(graphics, false, null);
    this.context.repaintRegions.removeAllElements();
    // Only on the frame the list became active does it ask AGR.getInstance() to repaint and send
    // event 7.
    if (activated) {
      AGR.getInstance().repaint();
      notifyLeave(false);
    }
  }

  /**
   * maxColumns grows by one when a row passes it; cells are added one at a time, so it always
   * equals the largest cell count, which layout uses as the column count.
   */
  private void addCell(int row, int type) {
    getItem(row).addChild(type);
    if (getItem(row).children.size() > this.context.maxColumns) {
      this.context.maxColumns += 1;
    }
  }

  public final void addEmptyCell(int unused) {
    addCell(this.items.size() - 1, 0);
  }

  public final void addObjectItem(int type, Object obj) {
    addObjectItemFull(type, obj, 0, -1, null, null);
  }

  public final void addObjectItemAt(int type, Object obj, int start, int count)
  {
    addObjectItemFull(type, obj, start, count, null, null);
  }

  public final void addObjectItemFull(int type, Object obj, int start, int count, BitmapFont font, ColorSet colors)
  {
    addCell(this.items.size() - 1, type);
    SpriteItem sprite = (SpriteItem)getLastItem().lastChild();
    // The font defaults to the context's fontFor(false) and the colours to the style of the last
    // row when null is passed; count -1 is what addObjectItem passes for the length.
    sprite.node.setTextContent(obj, start, count, font != null ? font : this.context.fontFor(false), colors != null ? colors : this.context.styleFor(this.items.size() - 1), type);

    // syncSize copies the node's measured size to the sprite so layout sees it.
    sprite.syncSize();
  }

  public final void addIntItem(int type, int imageId) {
    addCell(this.items.size() - 1, type);
    SpriteItem sprite = (SpriteItem)getLastItem().lastChild();
    sprite.node.setSpriteContent(imageId, 1, 1, type);
    sprite.syncSize();
  }

  public final void addIntegerItem(int color, int height) {
    // Flag 8 makes the row unable to take focus (see isEnabled).
    getLastItem().flags |= 8;
    addCell(this.items.size() - 1, 8);
    SpriteItem sprite = (SpriteItem)getLastItem().lastChild();
    sprite.node.setContentAt(new Integer(color), 0, 0, 8, 0, height);

    sprite.syncSize();
  }

  public final void addValueItem(int type, Object obj)
  {
    addCell(this.items.size() - 1, type);
    SpriteItem sprite = (SpriteItem)getLastItem().lastChild();
    sprite.node.setContent(obj, 0, 0, type);
    sprite.syncSize();
  }

  /**
   * The menu is added directly as the row's last cell, so the entry methods that target the last
   * column put their options into it.
   */
  final void addChoice(int layoutFlags)
  {
    int last = this.items.size() - 1;
    Panel item = getItem(last);
    CircularMenu menu = new CircularMenu(1, layoutFlags, item);
    item.children.addElement(menu);
    if (getItem(last).children.size() > this.context.maxColumns) {
      this.context.maxColumns += 1;
    }
  }

  final void repeatLastOption(int row) {
    // Adds the same LayerNode object again as a further option of the row's last menu.
    LayerNode option = (LayerNode)((CircularMenu)getItem(row).lastChild()).items.lastElement();
    addOption(row, getItem(row).children.size() - 1, option);
  }

  /**
   * The field uses the default font and the last row's style, and counts towards maxColumns in the
   * same way as addCell.
   */
  public final void addNumberField(int layoutFlags, int min, int max, int value)
  {
    int last = this.items.size() - 1;
    BitmapFont font = this.context.fontFor(false);
    ColorSet colors = this.context.styleFor(this.items.size() - 1);
    Panel item = getItem(last);
    RangedNumberField field = new RangedNumberField(2, layoutFlags, item, min, max, value, font, colors);
    item.children.addElement(field);
    if (getItem(last).children.size() > this.context.maxColumns) {
      this.context.maxColumns += 1;
    }
  }

  public final void addOption(int row, int column, LayerNode option)
  {
    ((CircularMenu)getItem(row).childAt(column)).addItem(option);
  }

  public final void addEntryAt(int type, Object obj) {
    addEntryFull(this.items.size() - 1, type, obj, 0, -1, null, null);
  }

  public final void addEntry(int row, int type, Object obj) {
    addEntryFull(row, type, obj, 0, -1, null, null);
  }

  /**
   * Builds a text option with the same font and colour defaults as addObjectItemFull, but uses the
   * given row's style, and adds it to that row's last cell.
   */
  public final void addEntryFull(int row, int type, Object obj, int start, int count, BitmapFont font, ColorSet colors)
  {
    LayerNode option = new LayerNode();
    option.setTextContent(obj, start, count, font != null ? font : this.context.fontFor(false), colors != null ? colors : this.context.styleFor(row), type);

    addOption(row, getItem(row).children.size() - 1, option);
  }

  public final void addEntryLast(int unused, Object obj) {
    // Uses the fixed content type 1344 for the last row's menu.
    addEntryWith(this.items.size() - 1, 1344, obj);
  }

  public final void addEntryWith(int row, int type, Object obj) {
    LayerNode option = new LayerNode();
    option.setContent(obj, 0, 0, type);
    addOption(row, getItem(row).children.size() - 1, option);
  }

  public final void stepLastEntry(int row, int delta) {
    stepEntry(row, getItem(row).children.size() - 1, delta);
  }

  public final void stepEntry(int row, int column, int delta) {
    // Ignored while inactive or when the column does not exist in the row.
    if (this.active) {
      Panel item = getItem(row);
      if (UiStyles.isInRange(column, 0, item.children.size() - 1)) {
        item.childAt(column).setMode(delta);
      }
    }
  }

  public final void selectLastEntry(int value) {
    // Selects by value in the last cell of the last row, which must be a CircularMenu.
    applyEntryValue(this.items.size() - 1, getLastItem().children.size() - 1, value);
  }

  public final void selectEntry(int row, int value)
  {
    applyEntryValue(row, getItem(row).children.size() - 1, value);
  }

  private void applyEntryValue(int row, int column, int value) {
    Panel item = getItem(row);
    ((CircularMenu)item.childAt(column)).selectItem(value);
  }

  public final int readEntryValue(int row, int column) {
    Panel item = getItem(row);
    return ((CircularMenu)item.childAt(column)).getSelected();
  }

  public final void setFirstChoiceFlags(int row, int flags)
  {
    // Acts on the last cell of row 0 whatever row is passed; if row 0 has no cells, last is -1 and
    // the range check skips the call.
    int last = getItem(0).children.size() - 1;
    Panel item = getItem(0);
    if (UiStyles.isInRange(last, 0, item.children.size() - 1)) {
      item.childAt(last).addFlags(flags);
    }
  }

  public final void clearFirstChoiceFlags(int row, int flags) {
    int last = getItem(0).children.size() - 1;
    Panel item = getItem(0);
    if (UiStyles.isInRange(last, 0, item.children.size() - 1)) {
      item.childAt(last).clearFlags(flags);
    }
  }

  public final void setCellMetrics(int mode, int rowGap, int extra)
  {
    // Only rowGap is passed through; the other metrics are fixed values.
    this.context.setCellMetrics(1, rowGap, 6, 4, 4, 4, 4);
  }

  public final void setSpacing(int left, int spacing, int titleGap, int bottom) {
    // left, titleGap and bottom are passed through; every other spacing value is fixed.
    this.context.setSpacing(left, 8, titleGap, bottom, 8, 8, 0, 0, 4, 4, 0, 0);

  }

  public final void setVerticalPadding(int mode, int spacingX, int spacingY, int bottom, int padX, int padY, int top)
  {
    this.context.setSpacing(8, 8, 4, bottom, 8, 8, top, 0, 4, 4, 0, 0);
  }

  public final void setPlacement(int mode, int alignY, Rect2 area)
  {
    this.context.setPlacement(1, alignY, area);
  }

  public final void addLayoutFlags(int flags) {
    this.context.layoutFlags |= flags;
    // Setting 0x100 always sets 0x8000 too.
    if ((this.context.layoutFlags & 0x100) != 0) {
      this.context.layoutFlags |= 32768;
    }
  }

  public final void finishSlides() {
    // Event 10 is sent only while the list is inactive.
    if (!this.active) {
      dispatchLocal(10, false, false, 0, 0, 0, null, null, null);
    }
  }

  public final void setCapacity(int rows, int columns, int choices)
  {
    this.rowCapacity = rows;
    this.columnCapacity = columns;
    this.choiceCapacity = choices;
    // A count of zero or less leaves the vector as it is.
    if (this.rowCapacity > 0) {
      this.items.ensureCapacity(this.rowCapacity);
    }
  }

  /**
   * After broadcasting event 7 to the row, every sprite cell (kind 0) is measured again and its
   * size synced, so layout sees any content that changed.
   */
  public final void finishItem(int index)
  {
    Panel item = getItem(index);
    item.broadcast(7, true, false, 0, 0, 0, null, null, null);

    int k = 0;

    while (k < item.children.size()) {
      if (item.childAt(k).kind == 0) {
        SpriteItem sprite = (SpriteItem)item.childAt(k);
        sprite.node.measure(0, 0);
        sprite.syncSize();
      }
      k++;
    }
  }

  public final Panel getItem(int index) {
    // An index out of range makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
    return (Panel)this.items.elementAt(index);
  }

  private Panel getLastItem() {
    // Throws NoSuchElementException when there are no rows, so every add method needs addRow
    // first.
    return (Panel)this.items.lastElement();
  }

  public final int findHit(int x, int y, int[] out) {
    // Row hit test that does not look for a column.
    return hitTest(x, y, true, false, out);
  }

  // Returns 1 for the arrow buttons, 2 for the scroll track, 3 for the choice arrows,
  // 4 for an item, 5 for the title and 0 for nothing.
  public final int hitTest(int x, int y, boolean flagA, boolean findColumn, int[] out)
  {
    // Checks run in priority order (scroll bar, choice arrows, rows, title) and the first match
    // returns; out[0] holds a direction for bars and arrows or the row index for items.
    Rect2 hit = new Rect2(x, y, 1, 1);
    Rect2 probe = new Rect2();
    if (this.context.scrollBarShown) {
      if (hit.intersectsWithMargin(this.context.upItem.bounds, -10, -10)) {
        out[0] = -1;
        return 1;
      }
      if (hit.intersectsWithMargin(this.context.downItem.bounds, -10, -10)) {
        out[0] = 1;
        return 1;
      }
      if (hit.intersectsWithMargin(this.context.scrollTrack.bounds, -10, 0)) {
        // On the track, a press above the thumb gives -1, below it 1, and on the thumb 0.
        if (hit.top < this.context.scrollThumb.bounds.top) {
          out[0] = -1;
          return 2;
        }
        if (hit.top >= this.context.scrollThumb.bounds.top + this.context.scrollThumb.bounds.height)
        {
          out[0] = 1;
          return 2;
        }
        out[0] = 0;
        return 2;
      }
    }
    if ((this.context.choiceArrowLeft.flags & 0x4) != 0) {
      // Arrows next to the title are tested with margin -17, arrows next to a row with -7.
      if ((this.focusIndex == -1) && ((this.context.layoutFlags & 0x40000) != 0))
      {
        if (hit.intersectsWithMargin(this.context.choiceArrowLeft.bounds, -17, -17)) {
          out[0] = -1;
          return 3;
        }
      } else if (hit.intersectsWithMargin(this.context.choiceArrowLeft.bounds, -7, -7)) {
        out[0] = -1;
        return 3;
      }
    }
    if ((this.context.choiceArrowRight.flags & 0x4) != 0) {
      if ((this.focusIndex == -1) && ((this.context.layoutFlags & 0x40000) != 0))
      {
        if (hit.intersectsWithMargin(this.context.choiceArrowRight.bounds, -17, -17)) {
          out[0] = 1;
          return 3;
        }
      } else if (hit.intersectsWithMargin(this.context.choiceArrowRight.bounds, -7, -7)) {
        out[0] = 1;
        return 3;
      }
    }

    // Rows are tested in index order, so the first visible row whose bounds, joined with its
    // background and mapped to the screen, match wins.
    for (int row = 0; row < this.items.size(); row++) {
      if (isVisible(row)) {
        Panel item = getItem(row);
        probe.copyFrom(item.bounds);
        if (item.background != null) {
          probe.union(item.background.bounds, probe);
        }
        this.context.toScreen(probe);
        if (hit.intersectsWithMargin(probe, -3, -3)) {
          out[0] = row;
          // With findColumn, out[1] gets the first cell hit, or stays -1 when the point hits the
          // row between cells; the result is 4 either way.
          if (findColumn) {
            out[1] = -1;
            for (int col = 0; col < item.children.size(); col++) {
              probe.copyFrom(item.childAt(col).bounds);
              this.context.toScreen(probe);
              if (hit.intersects(probe)) {
                out[1] = col;
                return 4;
              }
            }
          }
          return 4;
        }
      }
    }
    // The title area includes the title lock when one exists.
    probe.copyFrom(this.context.title.bounds);
    if (this.context.titleLock != null) {
      probe.union(this.context.titleLock.bounds, probe);
    }
    if (hit.intersects(probe)) {
      out[0] = 0;
      return 5;
    }
    out[0] = 0;
    return 0;
  }
}
