import com.synorex.midp.Sprite;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ecran principal du jeu : logo de chargement, menus, grille de selection des niveaux
 * et ecrans de resultats.
 */
public class PuzzleScreen implements GameHandler {

    private static boolean initialized = false;
    private boolean started = false;
    private byte nextState;
    private boolean dirty;
    private GameScreen screen; // surface de rendu
    private BitmapFont font; // police de texte bitmap
    private Image logoImage; // logo affiche pendant le chargement
    private Image headerImage; // en-tete de la grille des niveaux
    private Image bannerImage; // banniere sous l'en-tete
    private Image titleImage; // titre centre en haut de l'ecran
    private Image[] softKeyImages; // icones des touches programmables
    private Image upArrowImage; // fleche vers le haut
    private Image downArrowImage; // fleche vers le bas
    private Image upArrowPressedImage; // fleche vers le haut surlignee
    private Image downArrowPressedImage; // fleche vers le bas surlignee
    private Image bulletImage; // puce devant les entrees du menu
    private Image cellCursorImage; // curseur sur la cellule selectionnee
    private Image cellEmptyImage; // cellule non terminee
    private Image cellDoneImage; // cellule terminee
    private Image cellMarkedImage; // cellule avec une partie en cours
    private Image cellLockedImage; // cellule verrouillee
    private Image levelIconImage; // icone a cote du numero de niveau
    private Image clockIconImage; // icone a cote du temps
    private Image levelBoxImage; // cadre du numero de niveau
    private Image timeBoxImage; // cadre du chronometre
    private Image medalImage; // medaille
    private Image medalGlowImage; // effet lumineux sous la medaille
    private Image resultBannerImage; // banniere de resultat
    private Image coinImage; // piece
    private Image recordPanelImage; // panneau du temps de jeu
    private String[] texts;
    private byte[] softKeys; // index des icones de touches (gauche, droite), negatif si aucune
    private String titleText;
    private int frameCounter;
    private boolean paintSuspended;
    /**
     * Chooses the branch taken in paint.
     */
    public static byte state;
    private static byte dialogMode;
    private Sprite menu;
    private static byte selectedItem;
    private ThemedTextList textList;
    private int[] logoPixels;
    private int logoAlpha;
    private int iconY;
    private short[][][] menuLayout;
    private int selectedLevel;
    private byte difficulty2;
    private short bitOffset; // nombre de niveaux dans la grille
    private int menuTextWidth;
    private int rowHeight;
    private int menuX;
    private int menuY;
    private long playTimeMillis;
    private byte unlockedDifficulty;
    private int gridColumns;
    private int gridRows;
    private int gridX;
    private int gridY;
    private int cellSpacingX;
    private int cellSpacingY;
    private int cellIndex;
    private int firstVisibleCell;
    private int upArrowTimer;
    private int downArrowTimer;
    private byte[] completedBits; // un bit par niveau termine
    /**
     * Needs three bytes for every level in the grid.
     */
    private byte[] bestTimes; // heures, minutes, secondes par niveau
    private long[][] pendingLevels;
    private String[] menuItems;
    private boolean submenuOpen;
    private int recordPanelY;
    private static String loadingText;
    private boolean softKeysVisible;

    /**
     * Draws the current state. Nothing is drawn while paintSuspended is set, and a state without a
     * case gets only the soft keys.
     */
    public final void paint(Graphics graphics) {
        if (this.paintSuspended) {
            return;
        }
        GameScreen.setClip(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Reset on every frame. Only the menu state can clear it, so every other state draws the
        // soft key icons.
        this.softKeysVisible = true;
        switch (state) {
            case 0:
                int w = GameScreen.screenWidth;
                int h = GameScreen.screenHeight;
                GameScreen.setColorRgb(graphics, 0, 0, 0);
                GameScreen.fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // Runs a collection before each logo frame builds a new RGB image from logoPixels.
                System.gc();
                GameScreen.applyAlpha(this.logoPixels, this.logoAlpha);
                // logoPixels must hold at least width * height entries of logoImage, since
                // createRGBImage reads that many. The logo is centred above two font rows: a 176
                // by 208 screen, a 100 by 50 logo and 10 pixel rows give x 38, y (208 - 20 - 50) /
                // 2 = 69.
                GameScreen.drawImage(graphics,
                        Image.createRGBImage(this.logoPixels, this.logoImage.getWidth(),
                                this.logoImage.getHeight(), true),
                        (w - this.logoImage.getWidth()) / 2,
                        ((h - (BitmapFont.getCharHeight(0) << 1))
                                - this.logoImage.getHeight())
                                / 2,
                        20);
                if (this.font != null) {
                    // The loading text sits one and a half rows above the bottom: 208 - 10 - 5 =
                    // 193.
                    int textY = h - BitmapFont.getCharHeight(0) - (BitmapFont
                            .getCharHeight(0) >>
                            1);
                    // 0xEEEEEE, a light grey.
                    GameScreen.setColor(graphics, 15658734);
                    this.font.drawString(graphics, loadingText, 0, textY, w, 1, 0);
                }
                break;
            case 4:
                // The upward shift below holds for this frame only. menuY is put back at the end
                // of the case, so repeated frames do not keep moving the menu.
                int savedMenuY = this.menuY;
                // remonte le menu s'il deborde sur les touches programmables
                if (state == 4 && (this.menuY + 7 * this.rowHeight > GameScreen.screenHeight -
                        2 - (this.softKeyImages[0].getHeight())
                        && this.softKeysVisible
                        || (this.menuY + 7 * this.rowHeight) > (GameScreen.screenHeight)
                                && !this.softKeysVisible)) {
                    this.menuY -= this.rowHeight / 2;
                }
                // If the menu still reaches the icon row after the shift, soft keys are hidden for
                // this frame. This also drops the footer text and the icons drawn after the
                // switch.
                if (!((state == 4
                        && this.menuY + 7 * this.rowHeight > GameScreen.screenHeight
                                - (this.softKeyImages[0].getHeight()) - 2)
                        || (state != 4
                                && this.menuY + 6 * this.rowHeight > GameScreen.screenHeight
                                        - (this.softKeyImages[0].getHeight()) - 2))) {
                    this.softKeysVisible = true;
                } else {
                    this.softKeysVisible = false;
                }
                // 0xFFFFFF clears the menu screen to white.
                GameScreen.setColor(graphics, 16777215);
                GameScreen.fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (!this.submenuOpen) {
                    this.paintBoard(graphics);
                    if (this.titleImage != null) {
                        GameScreen.drawImage(graphics, this.titleImage, GameScreen.screenWidth / 2, 0, 17);
                    }
                    GameScreen.setColor(graphics, 0);
                    // Each item is indented by menuLayout[v][2][0] row heights plus the bullet
                    // width, so every layout entry needs at least three elements. Text is centred
                    // in its row: row 2 with menuY 30, rowHeight 24 and a 12 pixel font gives 30 +
                    // 48 + 12 - 6 = 84.
                    for (int v = 0; v < this.menuItems.length; v++) {
                        if (v == selectedItem) {
                            // Only the selected item goes through drawWrapped, with an offset
                            // argument of twice frameCounter and a width of menuTextWidth minus
                            // the bullet. Unselected items get rowHeight * (layout length - 2)
                            // minus the bullet.
                            this.font.drawWrapped(graphics, this.menuItems[v],
                                    (this.menuX
                                            + this.bulletImage.getWidth()
                                            + this.menuLayout[v][2][0] * this.rowHeight),
                                    (this.menuY + this.rowHeight * v) + this.rowHeight / 2
                                            - BitmapFont
                                                    .getCharHeight(1)
                                            / 2,
                                    this.menuTextWidth - this.bulletImage.getWidth(), 1, 0,
                                    this.frameCounter * 2, this.menuTextWidth / 3, 0);
                            // Restores the full-screen clip after the selected item, so no clip
                            // set while drawing it limits the rows that follow.
                            GameScreen.setClip(graphics, 0, 0,
                                    GameScreen.screenWidth,
                                    GameScreen.screenHeight);
                        } else {
                            this.font.drawString(graphics, this.menuItems[v],
                                    (this.menuX + this.menuLayout[v][2][0] * this.rowHeight
                                            + this.bulletImage.getWidth()),
                                    (this.menuY + this.rowHeight * v) + this.rowHeight / 2
                                            - BitmapFont
                                                    .getCharHeight(1)
                                            / 2,
                                    (this.rowHeight * (this.menuLayout[v].length - 2)
                                            - this.bulletImage.getWidth()),
                                    1, 0);
                        }
                    }
                } else {
                    this.drawBackground(graphics, -20);
                    if (this.titleImage != null) {
                        GameScreen.drawImage(graphics, this.titleImage, GameScreen.screenWidth / 2, 0, 17);
                    }
                    if (this.menu != null) {
                        this.menu.paint(graphics);
                    }
                }
                if (dialogMode == 1) {
                    // clignotement de la liste
                    if (this.frameCounter % 12 < 6) {
                        this.textList.paint(graphics);
                    }
                    ((ScrollPicker) this.menu).paintList(graphics, true);
                }
                GameScreen.setColor(graphics, 0);
                if (this.softKeysVisible) {
                    // The footer sits 1.5 font rows above the bottom; * 15 / 10 keeps integer
                    // maths, so a 12 pixel font gives 18.
                    this.font.drawString(graphics, this.texts[74], 0, (GameScreen.screenHeight)
                            - BitmapFont.getCharHeight(1) * 15 / 10, (GameScreen.screenWidth), 1, 1);
                }
                this.menuY = savedMenuY;
                break;
            case 5:
                paintMain(graphics);
                break;
            case 6:
            case 7:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            case 9:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            case 10:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                switch (dialogMode) {
                    case 0:
                        this.menu.paint(graphics);
                        break;
                    case 1:
                        this.textList.paint(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.textList != null) {
                    this.textList.paint(graphics);
                }
                break;
            case 12:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                switch (dialogMode) {
                    case 0:
                        if (this.textList != null) {
                            this.textList.paint(graphics);
                        }
                        if (this.menu != null) {
                            this.menu.paint(graphics);
                        }
                        break;
                    case 1:
                        this.textList.paint(graphics);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.textList != null) {
                    this.textList.paint(graphics);
                }
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            case 15:
                paintMain(graphics);
                // textList must be set in this state, as it is drawn here without a null test.
                this.textList.paint(graphics);
                if (this.recordPanelImage != null) {
                    GameScreen.drawImage(graphics, this.recordPanelImage, GameScreen.screenWidth * 74 / 100,
                            this.recordPanelY, 17);
                }
                // Positions below come from recordPanelImage's height and timeBoxImage's size, so
                // both must be loaded in this state even though only their drawing is guarded.
                if (this.clockIconImage != null) {
                    GameScreen.drawImage(graphics, this.clockIconImage, GameScreen.screenWidth * 20 / 100,
                            this.recordPanelY + this.recordPanelImage.getHeight() / 2, 3);
                }
                if (this.timeBoxImage != null) {
                    GameScreen.drawImage(graphics, this.timeBoxImage, GameScreen.screenWidth * 43 / 100,
                            this.recordPanelY + this.recordPanelImage.getHeight() / 2, 3);
                }
                // Hours are neither wrapped at 24 nor padded; 3725000 ms gives "1:02:05".
                long hours = this.playTimeMillis / 1000L / 60L / 60L;
                long minutes = this.playTimeMillis / 1000L / 60L % 60L;
                long seconds = this.playTimeMillis / 1000L % 60L;
                String playTime = new StringBuffer(String.valueOf(hours)).append(":")
                        .append(minutes < 10L ? "0" : "").append(minutes)
                        .append(":").append(seconds < 10L ? "0" : "").append(seconds).toString();
                GameScreen.setColor(graphics, 0);
                this.font.drawStringAligned(graphics, playTime,
                        GameScreen.screenWidth * 43 / 100 - this.timeBoxImage.getWidth() / 2 + 1,
                        this.recordPanelY + this.recordPanelImage.getHeight() / 2 - this.timeBoxImage.getHeight() / 2,
                        this.timeBoxImage.getWidth(), this.timeBoxImage.getHeight(),
                        1, 1);
                break;
            case 16:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            case 17:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            case 20:
                drawBackground(graphics, 0);
                drawMessage(graphics, this.titleText, false);
                int startX = this.gridX;
                int startY = this.gridY;
                // 1.5 rows of font 0 plus 5: a 10 pixel font gives 20 - 5 + 5 = 20. The boxes are
                // anchored top-left (20), and their icons left and vertically centred (6) at the
                // boxes' mid height.
                int boxY = (BitmapFont.getCharHeight(0) << 1)
                        - BitmapFont
                                .getCharHeight(0)
                                / 2
                        + 5;
                GameScreen.drawImage(graphics, this.levelBoxImage, (GameScreen.screenWidth) * 28 / 100,
                        boxY, 20);
                GameScreen.drawImage(graphics, this.timeBoxImage, GameScreen.screenWidth * 62 / 100, boxY,
                        20);
                GameScreen.drawImage(graphics, this.levelIconImage, (((GameScreen.screenWidth) * 17) / 100),
                        (boxY +
                                this.levelBoxImage.getHeight() / 2),
                        6);
                GameScreen.drawImage(graphics, this.clockIconImage,
                        GameScreen.screenWidth * 51 / 100,
                        (boxY +
                                this.timeBoxImage.getHeight() / 2),
                        6);
                GameScreen.setColor(graphics, 0);
                // Shows the level number counted from 1 and padded to three digits: index 6 gives
                // "007" and 41 gives "042". From 1000 on there is no padding.
                this.font
                        .drawStringAligned(
                                graphics,
                                new StringBuffer(
                                        String.valueOf(this.selectedLevel + 1 < 10 ? "00"
                                                : this.selectedLevel + 1 < 100
                                                        ? "0"
                                                        : "")).append(this.selectedLevel + 1)
                                        .toString(),
                                (((GameScreen.screenWidth) * 28) / 100),
                                boxY,
                                this.levelBoxImage.getWidth(),
                                this.levelBoxImage.getHeight(),
                                1, 1);
                // Each level owns three bytes (hours, minutes, seconds) starting at selectedLevel
                // * 3, so level 4 uses bytes 12 to 14. All three at zero means no time is
                // recorded, and dashes are shown.
                byte bestHours = this.bestTimes[this.selectedLevel * 3];
                byte bestMinutes = this.bestTimes[1 + this.selectedLevel * 3];
                byte bestSeconds = this.bestTimes[2 + this.selectedLevel * 3];
                String bestTime = (bestHours == 0 && bestMinutes == 0 && bestSeconds == 0)
                        ? " - : - : - "
                        : String.valueOf(new StringBuffer(String.valueOf(bestHours)).append(
                                ":").append(bestMinutes < 10 ? "0" : "").append(bestMinutes)
                                .append(":").append(bestSeconds < 10 ? "0" : "")
                                .append(bestSeconds));
                this.font.drawStringAligned(graphics, bestTime, GameScreen.screenWidth * 62 / 100, boxY,
                        this.timeBoxImage.getWidth(),
                        this.timeBoxImage.getHeight(),
                        1,
                        1);
                // Cells are filled row by row from firstVisibleCell and stop at the level count,
                // so the last row may be partly empty.
                this.cellIndex = this.firstVisibleCell;
                for (int row = 0; row < this.gridRows; row++) {
                    for (int col = 0; col < this.gridColumns; col++) {
                        if (this.cellIndex >= this.bitOffset)
                            break;
                        // Reads bit cellIndex % 8 of byte cellIndex / 8 and shifts it down to 0 or
                        // 1. Level 13 reads bit 5 of byte 1, so completedBits needs at least
                        // (bitOffset + 7) / 8 bytes.
                        byte completed = (byte) ((this.completedBits[this.cellIndex / 8]
                                & (1 << (this.cellIndex % 8)))
                                >> (this.cellIndex % 8));
                        boolean pending = false;
                        // Element 0 of each pendingLevels row holds a level index. Any match marks
                        // the cell, and each cell scans every row.
                        for (int k = 0; k < this.pendingLevels.length; k++) {
                            if (this.pendingLevels[k][0] == this.cellIndex) {
                                pending = true;
                                break;
                            }
                        }
                        Image image;
                        // The locked test comes first, so a locked cell hides both the done and
                        // pending marks. The first ten levels (index 0 to 9) and difficulty 4 are
                        // never shown locked.
                        if (this.unlockedDifficulty <= this.difficulty2 && this.cellIndex > 9
                                && this.difficulty2 != 4) {
                            image = this.cellLockedImage;
                        } else if (completed == 1) {
                            image = this.cellDoneImage;
                        } else if (pending) {
                            image = this.cellMarkedImage;
                        } else {
                            image = this.cellEmptyImage;
                        }
                        GameScreen.drawImage(graphics, image,
                                startX + (col * (image.getWidth() + this.cellSpacingX)), (startY + row * ((image.getWidth() +
                                        this.cellSpacingY))),
                                20);
                        if (this.cellIndex == this.selectedLevel) {
                            // The cursor is centred on the cell (anchor 3).
                            GameScreen.drawImage(graphics, this.cellCursorImage,
                                    startX + (col * (image.getWidth() + this.cellSpacingX)) + image.getWidth() / 2,
                                    startY + (row * ((image.getHeight() +
                                            this.cellSpacingY)))
                                            + image.getHeight() / 2,
                                    3);
                        }
                        this.cellIndex++;
                    }
                    if (this.cellIndex >= this.bitOffset)
                        break;
                }
                // Shown once at least one full row has been scrolled past. The pressed image is
                // used while upArrowTimer is positive.
                if (this.firstVisibleCell >= this.gridColumns) {
                    GameScreen.drawImage(graphics, this.upArrowTimer > 0 ? this.upArrowPressedImage : this.upArrowImage,
                            GameScreen.screenWidth / 2,
                            (this.headerImage.getHeight()
                                    + (this.bannerImage.getHeight() * 78) / 100),
                            17);
                }
                // Shown while more levels remain than the grid holds. With 60 levels,
                // firstVisibleCell 40 and a 4 by 4 grid, 20 exceeds 16.
                if (this.bitOffset - this.firstVisibleCell > this.gridColumns * this.gridRows) {
                    GameScreen.drawImage(graphics, this.downArrowTimer > 0 ? this.downArrowPressedImage : this.downArrowImage,
                            GameScreen.screenWidth / 2,
                            GameScreen.screenHeight - this.softKeyImages[0].getHeight(),
                            17);
                }
                if (dialogMode == 1) {
                    this.textList.paint(graphics);
                }
                break;
            case 21:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            case 22:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                GameScreen.drawImage(graphics, this.resultBannerImage, GameScreen.screenWidth / 2, this.iconY, 17);
                this.textList.paint(graphics);
                break;
            case 23:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                int medalX = GameScreen.screenWidth / 2;
                int medalY = this.iconY;
                if (this.medalImage != null) {
                    GameScreen.drawImage(graphics, this.medalImage, medalX, medalY, 17);
                }
                if (this.medalGlowImage != null) {
                    // Drawn after the medal and 13 pixels lower, so it overlaps the medal.
                    GameScreen.drawImage(graphics, this.medalGlowImage, medalX, medalY + 13, 17);
                }
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            case 24:
                paintRecords(graphics);
                break;
            case 25:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                GameScreen.drawImage(graphics, this.coinImage, GameScreen.screenWidth * 29 / 100, this.iconY, 17);
                GameScreen.drawImage(graphics, this.medalImage, GameScreen.screenWidth * 71 / 100, this.iconY,
                        17);
                if (this.medalGlowImage != null) {
                    GameScreen.drawImage(graphics, this.medalGlowImage, GameScreen.screenWidth * 71 / 100,
                            this.iconY + 13, 17);
                }
                this.textList.paint(graphics);
                break;
            case 26:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                this.textList.paint(graphics);
                if (dialogMode == 1) {
                    this.menu.paint(graphics);
                }
                break;
            case 27:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            case 28:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            case 47:
                if (state == 47) {
                    paintSubscription(graphics);
                }
                break;
            case 48:
                paintSubscription(graphics);
                break;
            case 49:
                paintSubscription(graphics);
                break;
            case 99:
                drawBackground(graphics, -20);
                drawMessage(graphics, this.titleText, false);
                if (this.menu != null) {
                    this.menu.paint(graphics);
                }
                break;
            default:
                break;
        }
        // Soft keys are drawn last, so they lie over every screen; state 3 never shows them. A
        // negative softKeys entry leaves that side empty, and anchors 36 and 40 pin the icons
        // bottom-left and bottom-right with a 2 pixel margin.
        if (this.softKeysVisible) {
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (state != 3) {
                if (this.softKeys[0] >= 0) {
                    GameScreen.drawImage(graphics, this.softKeyImages[this.softKeys[0]], 2, GameScreen.screenHeight - 2,
                            36);
                }
                if (this.softKeys[1] >= 0) {
                    GameScreen.drawImage(graphics, this.softKeyImages[this.softKeys[1]],
                            GameScreen.screenWidth - 2, GameScreen.screenHeight - 2, 40);
                }
            }
        }

    }

}
