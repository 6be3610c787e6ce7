/*
 * Loads and hands out status icons and per-face images for the contact list. loadImages must run
 * before getIcon or getSystemIcon, since loadSystemIcons copies icons[0] into systemIcons[0]. Face
 * images are loaded lazily into an 85-slot cache the first time they are requested.
 */
import javax.microedition.lcdui.Image;

public class IconBank {

    private final int frameSize = 112;
    private int frame = 0;
    private Thread animThread = null;
    private int[] palette = {0x000000, 0x800000, 0x008000, 0x808000,
        0x000080, 0x800080, 0x008080, 0x808080,
        0xC0C0C0, 0xFF0000, 0x00FF00, 0xFFFF00,
        0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF};
    public Image[] icons = new Image[4];
    public Image[] systemIcons = new Image[4];
    private Image[] cachedImages = new Image[85];

    public IconBank() {
    }

    public void loadImages() {
        loadIcons();
        loadSystemIcons();
    }

    private void loadIcons() {
        // Fills icons 0 to 2 from /1-1.png to /1-3.png; icons[3] stays null.
        for (int f = 0; f < 3; f++) {
            String fileName = "/1-" + (f + 1) + ".png";
            icons[f] = StoreUtil.loadImage(fileName);
        }
    }

    private void loadSystemIcons() {
        // Slots 1 to 3 come from /2sys.png to /4sys.png; slot 0 reuses the first status icon.
        for (int c = 1; c < 4; c++) {
            String fileName = "/" + (c + 1) + "sys.png";
            systemIcons[c] = StoreUtil.loadImage(fileName);
        }
        systemIcons[0] = icons[0];
    }

    /**
     * No bounds check: an index outside 0 to 3 throws.
     */
    public Image getSystemIcon(int index) {
        return systemIcons[index];
    }

    /**
     * Only status 10 uses face images; for example, id 7 gives face 2 and loads /3-1.png once, and
     * ids of 255 or more fall back to icons[0]. Status 30 gives icons[2], and every other status
     * gives icons[1].
     */
    public Image getIcon(int id, int status) {
        // three ids share one face image, loaded on first use
        int face = id / 3;
        switch (status) {
            case 10:
                if (face < 85) {
                    if (cachedImages[face] == null) {
                        String fileName = "/" + (face + 1) + "-1.png";
                        cachedImages[face] = StoreUtil.loadImage(fileName);
                    }
                    return cachedImages[face];
                } else if (status == 10) {
                    return icons[0];
                } else {
                    return icons[1];
                }
            case 20:
                return icons[1];
            case 30:
                return icons[2];
            case 40:
                return icons[1];
            default:
                return icons[1];
        }
    }
}
