/*
 * Shows each logo image centred on a white canvas and moves on every 2*holdFrames ticks once start
 * has been called. A key press skips ahead at any time. After the last image, finish stops the
 * ticks and opens the login form.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 闪屏
 */
public class SplashScreen extends Canvas{
    private int screenWidth;// 屏幕宽度
    private int screenHeight;// 屏幕高度
    private Image[] logoImages;
    private int logoIndex = 0;
    private int frameCounter = 0;
    // 闪屏是否进行中
    private boolean running = false;
    // 闪屏图片数
    private static int logoCount = 1;
    // 闪屏刷新次数
    private static int holdFrames = 2;

    public SplashScreen() {
        // 初始化屏幕宽度
        screenWidth = getWidth();
        // 初始化屏幕高度
        screenHeight = getHeight();
        // Images are loaded as /logo0.png up to /logo(logoCount-1).png.
        logoImages = new Image[logoCount];

        // 加载闪屏图片
        for (int i = 0; i < logoCount; i++)
            logoImages[i] = StoreUtil.loadImage("/logo" + i + ".png");
    }
    
    /**
     * 继续闪屏动画
     */
    public void tick() {
        if(!running)
            return;

        frameCounter++;

        // 当计数器达到2*holdFrames时
        if (frameCounter == 2*holdFrames ) {
            // With holdFrames 2, each image stays for 4 ticks; with one image, the fourth tick
            // calls finish.
            if (logoIndex < logoCount-1) {
                logoIndex++;
                frameCounter = 0;
                repaint();
            } else
                finish();
        }

    }
    // 开启闪屏动画
    public void start() {
        running = true;
    }
    

    // 结束闪屏
    public void finish() {
        running = false;
        KQQMIDlet.instance.showLoginForm();
        
    }

    
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void keyPressed(int keycode) {
        // Resetting the count gives the next image its full time; keys work even before start is
        // called.
        frameCounter = 0;
        if (logoIndex < logoCount-1) {
            logoIndex++;
            repaint();
        } else
            finish();


    }

    public void paint(Graphics g) {
        // 设置背景色
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // 绘制闪屏图片
        g.drawImage(logoImages[logoIndex], screenWidth/2,
                    screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
        
    }


}
