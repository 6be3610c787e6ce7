/*
 * Shows the contact records kept in KQQMIDlet.storage as a scrollable list on a canvas, with a
 * bottom bar for a title, the own uin or a short status message. reloadList fills friendIndices
 * with the records for the current list type and offline filter. cursor indexes that array and
 * scrollOffset is the cursor's row on screen. refreshView turns the pair into a window of record
 * indexes in visibleSlots, which paint reads row by row. Keys and commands change cursor or
 * filters, or pass the selected uin to inbox, messageEditor or homeScreen. tick drives the
 * animation and the status timer, but only after start has been called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ResourceLoader extends Canvas
  implements CommandListener {
  /**
   * Height in pixels of each list row, so row i starts at y = topMargin + i * 18.
   */
  private final int rowHeight = 18;

  private final int topMargin = 0;

  private final int padding = 10;

  private final int borderWidth = 2;

  private final int gapSize = 2;

  /**
   * Height of the bottom bar, taken out of the canvas height when visibleRows is worked out.
   */
  private final int footerHeight = 16;

  private int visibleRows = 4;

  private int canvasWidth = 160;

  private int canvasHeight = 120;

  public Command selectCommand = null;

  public Command optionsCommand = null;

  public Command backCommand = null;

  public Command logoutCommand = null;

  public Command infoCommand = null;

  /**
   * Incremented by tick and taken modulo 4 in paint to step the blink and jitter animation.
   */
  private int tickCount = 0;

  /**
   * Nonzero makes collectIndexes include offline contacts. The star key toggles it.
   */
  public int showOffline = 1;

  /**
   * 1 selects the friend list and 2 the stranger list. The value is passed to collectIndexes and
   * picks the footer title.
   */
  public int listType = 1;

  public int ownStatus = 10;

  /**
   * 1 shows the list title in the footer and 2 shows the own uin. 0 draws no bar, and paint fills
   * that area with the list background.
   */
  private int footerState = 1;

  private String statusText = null;

  /**
   * Number of tick calls for which statusText replaces the normal footer content.
   */
  private int statusTimer = 0;

  /**
   * Stays true until the first reloadList finishes. While it is true, refreshView does not
   * overwrite selectedId.
   */
  private boolean initialLoad = true;

  /**
   * friendIndices holds storage record indexes in display order, and only the first friendCount
   * entries are valid. Its 300 entries match the bound checked in isValidUin.
   */
  public IconBank imageCache; public int[] friendIndices = new int[300];

  /**
   * Record indexes of the on-screen rows, with -1 marking an empty slot.
   */
  public int[] visibleSlots = new int[10];

  private int visibleCount = 0;

  /**
   * Screen row of the cursor, kept between 0 and visibleRows-1. The first shown entry is cursor
   * minus scrollOffset.
   */
  private int scrollOffset = 0;

  private int friendCount = 0;

  /**
   * Position in friendIndices of the selected entry. On an empty list it is not reset, and
   * getSelectedIndex then returns -1.
   */
  private int cursor = 0;

  /**
   * Uin under the cursor, recorded by refreshView so that reloadList can put the cursor back on
   * the same contact after a filter change. It is 0 when nothing is selected.
   */
  private long selectedId = 0L;

  private boolean started = false;

  public ResourceLoader() {
    // Only infoCommand and selectCommand are added to the canvas. logoutCommand and backCommand
    // serve as buttons of the exit confirmation.
    this.selectCommand = new Command(KQQMIDlet.strings.menu, Command.SCREEN, 1);

    this.optionsCommand = new Command(KQQMIDlet.strings.exit, Command.SCREEN, 2);

    this.backCommand = new Command(KQQMIDlet.strings.cancel, Command.BACK, 2);

    this.logoutCommand = new Command(KQQMIDlet.strings.ok, Command.SCREEN, 1);

    this.infoCommand = new Command(KQQMIDlet.strings.currentFriend, Command.SCREEN, 2);

    this.canvasWidth = getWidth();
    this.canvasHeight = getHeight();

    // Leftover pixels below the last row are not used for rows. For example, a height of 120 gives
    // (120 - 16 - 0) / 18 = 5 rows.
    this.visibleRows = ((this.canvasHeight - this.footerHeight - this.topMargin) / this.rowHeight);
    // The slot array only grows. Smaller screens keep 10 slots and use the first visibleRows of
    // them.
    if (this.visibleRows > 10) {
      this.visibleSlots = new int[this.visibleRows];
    }

    addCommand(this.infoCommand);

    addCommand(this.selectCommand);
    setCommandListener(this);

    // Icons are loaded once here so that paint can fetch them on every frame.
    this.imageCache = new IconBank();
    this.imageCache.loadImages();
  }

  public void setOwnStatus(int status) {
    this.ownStatus = status;
  }

  public void setStatusText(String text)
  {
    this.statusText = text;

    // The text stays for six tick calls, then the footer returns to its normal content.
    this.statusTimer = 6;
  }

  /**
   * footerState 1 becomes 2, and any other value becomes 1. Coming from 0, the list also loses one
   * row, and refreshView rebuilds the window before the repaint.
   */
  public void toggleFooter()
  {
    switch (this.footerState) {
    case 1:
      this.footerState = 2;
      break;
    case 0:
      this.footerState = 1;
      this.visibleRows -= 1;
      refreshView();
      break;
    default:
      this.footerState = 1;
    }

    repaint();
  }

  public void paint(Graphics buffer)
  {
    short currentStatus;
    short currentFace;
    long currentUIN;
    long selectedUIN = 0L;

    // Per-step x and y shifts for rows with a pending chat. Steps 1 and 3 move the icon and text,
    // so the row jitters as tickCount advances.
    int[][] animationOffsets = { { 0, 0 }, { -2, 2 }, { 0, 0 }, { 2, 2 } };

    // A tickCount of 5 gives step 1. Footer icons are drawn only on even steps, so they are hidden
    // on this step, which makes them blink.
    int animationStep = this.tickCount % animationOffsets.length;

    buffer.setColor(236, 242, 252);

    buffer.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

    buffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

    int barTop = this.canvasHeight - this.footerHeight;
    int y;
    // While statusTimer is above 0, the status message is drawn over the footer area, even when
    // footerState is 0.
    if (this.statusTimer > 0)
    {
      y = barTop;

      buffer.setColor(125, 125, 255);

      buffer.fillRect(0, y, this.canvasWidth, this.footerHeight);

      buffer.setColor(0x00FF00);

      buffer.drawString(this.statusText, this.canvasWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
    }
    else if (this.footerState > 0)
    {
      y = barTop;

      buffer.setColor(125, 125, 255);

      buffer.fillRect(0, y, this.canvasWidth, this.footerHeight);

      // A pending-message icon takes priority. Next comes the face of the uin given by
      // inbox, and last the own status icon.
      if (KQQMIDlet.inbox.getPendingCount() > 0) {
        if (animationStep % 2 == 0)
          buffer.drawImage(this.imageCache.getSystemIcon(1), this.canvasWidth - 20, y, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        selectedUIN = KQQMIDlet.inbox.getLastSenderUin();

        if (selectedUIN > 0L) {
          short face = KQQMIDlet.storage.getFaceByUin(selectedUIN);

          if (face < 0) {
            face = 0;
          }

          if (animationStep % 2 == 0)
            buffer.drawImage(this.imageCache.getIcon(face, 10), this.canvasWidth - 20, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          // An ownStatus of 10 selects system icon 0, and 20 selects icon 1.
          buffer.drawImage(this.imageCache.getSystemIcon(this.ownStatus / 10 - 1), this.canvasWidth - 20, y, Graphics.TOP | Graphics.LEFT);
        }

      }

      buffer.setColor(0);

      // State 1 names the list being shown. Any other positive state shows the own uin from
      // connectionManager.
      if (this.footerState == 1)
      {
        if (this.listType == 1)
        {
          if (this.showOffline != 0)
          {
            buffer.drawString(KQQMIDlet.strings.myFriends, this.canvasWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
          }
          else {
            buffer.drawString(KQQMIDlet.strings.onlineFriends, this.canvasWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
          }

        }
        else
        {
          buffer.drawString(KQQMIDlet.strings.strangers, this.canvasWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        }

      }
      else
      {
        buffer.drawString(KQQMIDlet.connectionManager.getUin(), this.canvasWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
      }

    }

    buffer.setColor(165, 165, 255);

    // An empty list still gets one highlighted row at the top.
    if (this.visibleCount == 0) {
      buffer.fillRect(0, 0, this.canvasWidth, this.rowHeight);
    }

    for (int i = 0; i < this.visibleCount; i++)
    {
      int textOffsetX = this.padding;
      int textOffsetY = this.topMargin + i * this.rowHeight;

      currentStatus = KQQMIDlet.storage.getStatus(this.visibleSlots[i]);

      currentFace = KQQMIDlet.storage.getFace(this.visibleSlots[i]);

      // The row at scrollOffset is the cursor row and gets the darker highlight.
      if (this.scrollOffset == i)
        buffer.setColor(165, 165, 255);
      else {
        buffer.setColor(204, 236, 255);
      }

      buffer.fillRect(0, textOffsetY, this.canvasWidth, this.rowHeight);

      textOffsetY += 2;

      currentUIN = KQQMIDlet.storage.getUin(this.visibleSlots[i]);

      // A non-negative index means inbox holds a chat from this uin, so the row is shifted by the
      // current animation offsets.
      int pending = KQQMIDlet.inbox.indexOfUin(currentUIN);

      if (pending >= 0)
      {
        textOffsetX += animationOffsets[animationStep][0];

        textOffsetY += animationOffsets[animationStep][1];
      }

      buffer.drawImage(this.imageCache.getIcon(currentFace, currentStatus), textOffsetX, textOffsetY, Graphics.TOP | Graphics.LEFT);

      if (currentStatus == 30)
        buffer.setColor(0x008855);
      else {
        buffer.setColor(0);
      }

      String currentRemark = KQQMIDlet.storage.getRemark(this.visibleSlots[i]);

      // Records without a remark show the uin as their text.
      if (currentRemark.length() == 0) {
        currentRemark = Long.toString(currentUIN);
      }

      buffer.drawString(currentRemark, textOffsetX + 40, textOffsetY - 1, Graphics.TOP | Graphics.LEFT);
    }

    // The background starts below the last row, or below the placeholder row when the list is
    // empty. For example, with height 120 and 3 rows it starts at y = 54, and 120 - 16 - 54 = 50
    // pixels are filled.
    int footerStart = this.topMargin + this.visibleCount * this.rowHeight;

    if (this.visibleCount == 0) {
      footerStart += this.rowHeight;
    }

    int leftoverHeight = this.canvasHeight - this.footerHeight - footerStart;

    if (this.footerState == 0)
      leftoverHeight += this.footerHeight;
    if (leftoverHeight > 0) {
      buffer.setColor(204, 236, 255);

      buffer.fillRect(0, footerStart, this.canvasWidth, leftoverHeight);
    }
  }

  /**
   * Only DOWN and UP auto-repeat. scrollOffset follows the cursor but stays within 0 to
   * visibleRows-1, and refreshView moves the window.
   */
  public void keyRepeated(int keyCode)
  {
    switch (getGameAction(keyCode)) {
    case DOWN:
      if (hasNext() != 0) {
        this.cursor += 1;

        if (this.scrollOffset < this.visibleRows - 1) {
          this.scrollOffset += 1;
        }
        refreshView();
      }

      break;
    case UP:
      if (hasPrevious() != 0) {
        this.cursor -= 1;

        if (this.scrollOffset > 0) {
          this.scrollOffset -= 1;
        }
        refreshView();
      }
      break;
    }
  }

  public void keyPressed(int keyCode)
  {
    // Keys 1 to 6, star and pound are matched by key code first. They never reach the game-action
    // branch, even on devices that map them to arrows or fire.
    switch (keyCode)
    {
    case KEY_STAR:
      if (this.showOffline == 0)
        showOfflineFriends();
      else {
        hideOfflineFriends();
      }
      break;
    case KEY_POUND:
      toggleFooter();
      break;
    case KEY_NUM1:
      pageUp();
      break;
    case KEY_NUM3:
      moveToFirst();
      break;
    case KEY_NUM4:
      pageDown();
      break;
    case KEY_NUM6:
      moveToLast();
      break;
    case KEY_NUM2:
      jumpToSender();
      break;
    case KEY_NUM5:
      readNextMessage();
      break;
    default:
      int action = getGameAction(keyCode);

      switch (action) {
      case DOWN:
        if (hasNext() != 0) {
          this.cursor += 1;

          if (this.scrollOffset < this.visibleRows - 1) {
            this.scrollOffset += 1;
          }
          refreshView();
        }

        break;
      case UP:
        if (hasPrevious() != 0) {
          this.cursor -= 1;

          if (this.scrollOffset > 0) {
            this.scrollOffset -= 1;
          }
          refreshView();
        }
        break;
      // RIGHT and LEFT switch between the stranger list and the friend list instead of moving the
      // cursor.
      case RIGHT:
        showStrangerGroup();

        break;
      case LEFT:
        showFriendGroup();

        break;
      // FIRE: a friend with a pending chat is passed to inbox, otherwise messageEditor opens the
      // editor for it. Nothing happens on an empty list.
      case FIRE:
        int selectedIndex = getSelectedIndex();

        if (selectedIndex == -1) {
          break;
        }

        long selectedUIN = KQQMIDlet.storage.getUin(selectedIndex);

        int pending = KQQMIDlet.inbox.indexOfUin(selectedUIN);

        if (pending >= 0)
          KQQMIDlet.inbox.showNextMessage(true, selectedUIN);
        else {
          KQQMIDlet.messageEditor.showEditor(selectedUIN, false);
        }
      }
    }
  }

  public void start() {
    this.started = true;
  }

  public void tick()
  {
    if (!this.started) {
      return;
    }

    this.tickCount += 1;

    if (this.statusTimer > 0) {
      this.statusTimer -= 1;
    }

    repaint();
  }

  /**
   * Accepts the uin only if storage finds a record for it whose index also fits the 300 entries of
   * friendIndices.
   */
  public boolean isValidUin(String uinText) {
    int recordIndex = KQQMIDlet.storage.findUserIndex(uinText);

    return (recordIndex >= 0) && (recordIndex < 300);
  }

  public void reloadList()
  {
    // collectIndexes refills friendIndices with the records that match listType and showOffline,
    // and returns how many there are.
    this.friendCount = KQQMIDlet.storage.collectIndexes(this.friendIndices, this.listType, this.showOffline);

    // When the contact in selectedId is still listed, the cursor moves back to it. Otherwise the
    // cursor keeps its position and refreshView clamps it.
    selectFriend(KQQMIDlet.storage.indexOfUin(this.selectedId));

    refreshView();

    this.initialLoad = false;
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // Any exception from the handlers is logged and not rethrown, so a failing command leaves the
    // current screen as it was.
    try {
      // With nothing selected, openUser is still called, with uin 0.
      if (command == this.selectCommand) {
        int selectedIndex = getSelectedIndex();

        if (selectedIndex >= 0) {
          long selectedUIN = KQQMIDlet.storage.getUin(selectedIndex);

          KQQMIDlet.homeScreen.openUser(selectedUIN);
        }
        else {
          KQQMIDlet.homeScreen.openUser(0L);
        }

        return;
      }if (command == this.optionsCommand) {
        // Opens the exit confirmation with logoutCommand as its OK button and backCommand as its
        // cancel button. Both are routed back to this listener.
        KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ, KQQMIDlet.strings.exitConfirm, this, this.logoutCommand, this.backCommand);

        return;
      }if (command == this.backCommand) {
        // Cancel returns from the confirmation to this list.
        KQQMIDlet.display.setCurrent(this);

        return;
      }if (command == this.logoutCommand)
      {
        // Order kept: storage is disabled and inbox saved before the session is reset and
        // logout starts. The form has no commands, so it cannot be dismissed from here.
        KQQMIDlet.storage.disable();

        KQQMIDlet.inbox.save();

        KQQMIDlet.mainForm.disableRefresh();

        KQQMIDlet.instance.showForm(KQQMIDlet.strings.mobileQQ, KQQMIDlet.strings.exitingMessage, this, null, null);

        KQQMIDlet.connectionManager.logout(KQQMIDlet.homeScreen);

        return;
      }if (command == this.infoCommand) {
        int selectedIndex = getSelectedIndex();

        if (selectedIndex >= 0) {
          long selectedUIN = KQQMIDlet.storage.getUin(selectedIndex);

          KQQMIDlet.homeScreen.openUserDetail(selectedUIN);
        }
        else {
          KQQMIDlet.homeScreen.openUserDetail(0L);
        }

        return;
      }
    } catch (Exception e) {
      StoreUtil.logMessage("error in friendlist-commandAction");
      StoreUtil.logError(e);
    }
  }

  /**
   * Turns cursor and scrollOffset into the window start, which is cursor minus scrollOffset. The
   * start is moved so that the window never runs past either end of the list.
   */
  private void refreshView() {
    // For an empty list, every slot is cleared and the selection is forgotten.
    if (this.friendCount == 0) {
      this.visibleCount = 0;
      for (int i = 0; i < this.visibleSlots.length; i++) {
        this.visibleSlots[i] = -1;
      }

      this.selectedId = 0L;

      repaint();

      return;
    }
    int startIndex;
    int endIndex;
    int cursorDiff;
    // Clamps the cursor when a reload has made the list shorter than the old cursor position.
    if (this.cursor >= this.friendCount)
    {
      this.cursor = (this.friendCount - 1);
    }

    startIndex = 0;

    endIndex = this.friendCount;

    // A list shorter than the screen is shown whole from index 0, so the cursor's row equals the
    // cursor.
    if (this.friendCount - startIndex < this.visibleRows)
    {
      this.scrollOffset = this.cursor;
    }
    else
    {
      // cursorDiff is the candidate first entry of the window.
      cursorDiff = this.cursor - this.scrollOffset;

      // The window cannot start before entry 0. In that case the cursor's row becomes the cursor
      // itself.
      if (cursorDiff < 0) {
        cursorDiff = 0;

        this.scrollOffset = (this.cursor - cursorDiff);
      }
      if (cursorDiff + this.visibleRows <= this.friendCount) {
        startIndex = cursorDiff;

        endIndex = startIndex + this.visibleRows;
      }
      else
      {
        // Past the end, the overflow is added to scrollOffset and the window is pinned to the last
        // visibleRows entries. For example, with 12 entries, 5 rows, cursor 11 and scrollOffset 2,
        // the start 9 overflows by 2. scrollOffset becomes 4 and the rows show entries 7 to 11.
        cursorDiff = cursorDiff + this.visibleRows - this.friendCount;

        this.scrollOffset += cursorDiff;

        startIndex = this.friendCount - this.visibleRows;

        endIndex = this.friendCount;
      }
    }

    this.visibleCount = (endIndex - startIndex);

    int i = startIndex;

    while (i < endIndex)
    {
      this.visibleSlots[(i - startIndex)] = this.friendIndices[i];

      i++;
    }

    for (i = endIndex; i < this.visibleSlots.length; i++) {
      this.visibleSlots[i] = -1;
    }

    if (!this.initialLoad)
    {
      int selectedIndex = getSelectedIndex();

      if (selectedIndex >= 0) {
        this.selectedId = KQQMIDlet.storage.getUin(selectedIndex);
      }
      else
      {
        this.selectedId = 0L;
      }
    }

    repaint();
  }

  private int hasPrevious()
  {
    if (this.cursor > 0) {
      return 1;
    }
    return 0;
  }

  private int hasNext() {
    if (this.cursor + 1 < this.friendCount) {
      return 1;
    }
    return 0;
  }

  /**
   * Returns 1 when there are entries above the window, that is, when its first entry (cursor minus
   * scrollOffset) is above 0.
   */
  public int canScrollUp() {
    if (this.cursor - this.scrollOffset > 0) {
      return 1;
    }
    return 0;
  }

  /**
   * Returns 0 once the window's first entry reaches friendCount minus visibleRows, because the
   * last entry is then on screen. With 12 entries and 5 rows, that point is entry 7.
   */
  public int canScrollDown()
  {
    if (this.cursor - this.scrollOffset >= this.friendCount - this.visibleRows) {
      return 0;
    }

    return 1;
  }

  /**
   * Maps the cursor to a storage record index. Returns -1 when the cursor is not on a listed
   * entry, as on an empty list.
   */
  public int getSelectedIndex()
  {
    if (this.cursor >= this.friendCount) {
      return -1;
    }
    return this.friendIndices[this.cursor];
  }

  /**
   * Only an actual change of list resets the cursor to the top and reloads. Choosing the list
   * already shown does nothing.
   */
  public void showFriendGroup()
  {
    if (this.listType != 1) {
      this.listType = 1;

      this.cursor = 0;
      this.scrollOffset = 0;

      reloadList();
    }
  }

  public void showStrangerGroup() {
    if (this.listType != 2) {
      this.listType = 2;

      this.cursor = 0;
      this.scrollOffset = 0;

      reloadList();
    }
  }

  /**
   * Does nothing on an empty list.
   */
  public void moveToFirst()
  {
    if (getSelectedIndex() == -1) {
      return;
    }

    this.cursor = 0;
    this.scrollOffset = 0;

    refreshView();
  }

  public void moveToLast() {
    if (getSelectedIndex() == -1) {
      return;
    }

    this.cursor = (this.friendCount - 1);
    // The cursor goes to the last row. On a list shorter than the screen, refreshView resets
    // scrollOffset to the cursor.
    this.scrollOffset = (this.visibleRows - 1);

    refreshView();
  }

  /**
   * Jumps to the uin reported by inbox, switching list type first. When isOnline gives 0,
   * showOffline is turned on before the cursor is placed. An unknown list type leaves the view
   * unchanged.
   */
  public void jumpToSender() {
    // A value of 0 means inbox reports no sender, so the view does not move.
    long selectedUIN = KQQMIDlet.inbox.getLastSenderUin();

    if (selectedUIN == 0L) {
      return;
    }

    int recordIndex = KQQMIDlet.storage.indexOfUin(selectedUIN);

    switch (KQQMIDlet.storage.getListType(recordIndex)) {
    case 1:
      showFriendGroup();

      if (KQQMIDlet.storage.isOnline(recordIndex) == 0) {
        showOfflineFriends();
      }

      break;
    case 2:
      showStrangerGroup();

      break;
    default:
      return;
    }

    // When the record is not in the rebuilt list, the cursor keeps its place.
    selectFriend(recordIndex);

    refreshView();
  }

  /**
   * Searches the listed entries one by one for the record index. On a match only the cursor moves
   * and 1 is returned; otherwise 0 is returned and nothing changes. scrollOffset is left for
   * refreshView to adjust.
   */
  private int selectFriend(int recordIndex) {
    for (int i = 0; i < this.friendCount; i++) {
      if (this.friendIndices[i] == recordIndex)
      {
        this.cursor = i;

        return 1;
      }

    }

    return 0;
  }

  /**
   * Moves the cursor one screen up while keeping its row, so the window shifts by visibleRows. If
   * the window start would drop below 0, the cursor and its row both go to the top. For example,
   * with 5 rows and cursor 6 at row 3, the new cursor 1 is below 3, so the cursor jumps to entry
   * 0.
   */
  public void pageUp() {
    if (canScrollUp() == 0) {
      return;
    }
    this.cursor -= this.visibleRows;

    if (this.cursor < 0) {
      this.cursor = 0;
    }
    if (this.cursor < this.scrollOffset) {
      this.cursor = 0;
      this.scrollOffset = 0;
    }

    refreshView();
  }

  /**
   * Moves the cursor one screen down, clamped to the last entry. When fewer entries remain from
   * the cursor on than there are rows from the cursor's row down, the cursor goes to the last
   * entry and the last row. For example, with 12 entries, 5 rows and cursor 4 at row 4, the cursor
   * becomes 9. Since 3 is not below 1, the window becomes entries 5 to 9.
   */
  public void pageDown() {
    if (canScrollDown() == 0) {
      return;
    }
    this.cursor += this.visibleRows;

    if (this.cursor >= this.friendCount) {
      this.cursor = (this.friendCount - 1);
    }
    if (this.friendCount - this.cursor < this.visibleRows - this.scrollOffset) {
      this.cursor = (this.friendCount - 1);
      this.scrollOffset = (this.visibleRows - 1);
    }

    refreshView();
  }

  /**
   * Always reloads, even when offline contacts are already shown.
   */
  public void showOfflineFriends() {
    this.showOffline = 1;

    reloadList();
  }

  public void hideOfflineFriends() {
    this.showOffline = 0;

    reloadList();
  }

  /**
   * Asks inbox for its next message without naming a uin.
   */
  public void readNextMessage() {
    KQQMIDlet.inbox.showNextMessage(false, 0L);
  }
}
