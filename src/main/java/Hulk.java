/*
 * MIDlet entry point that runs the game loop on its own thread. On the first startApp it creates
 * the full-screen GameCanvas, publishes itself in the static midlet field for resource loading,
 * makes the canvas current and starts a thread that calls canvas.run() repeatedly while running is
 * true. destroyApp clears running, so the loop ends after the current canvas.run() returns and the
 * thread calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Hulk extends MIDlet implements Runnable{
    public static boolean running = false;
    public static GameCanvas canvas;
    public static String version;
    private Thread gameThread;
    public static boolean cheatsEnabled;
    static MIDlet midlet; //to give access to getResourceAsStream
    boolean started = false;
    
    protected final void startApp(){
        // startApp can be called again after a pause; this flag keeps a second canvas and loop
        // thread from being created.
        if(!started){
            GameMenu.musicOn = getAppProperty("sound") != null;
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            midlet = this;
                
            Display.getDisplay(this).setCurrent(canvas);
                
            this.gameThread = new Thread(this);
            // Set before start() so the new thread's loop does not exit at once.
            running = true;
            this.gameThread.start();
            cheatsEnabled = getAppProperty("turnonthecheats") != null;
            version = getAppProperty("MIDlet-Version");
            String platform;
            if((platform = System.getProperty("microedition.platform")) != null && platform.indexOf("3650") <= 0){
                platform.indexOf("3600");
            }
            if(platform != null && platform.indexOf("3620") <= 0)
            {
                platform.indexOf("3660");
            }
            started = true;
        }
    }

    public final void run(){
        while(running){
            canvas.run();
        }
        // Reached only after running turns false.
        notifyDestroyed();
        return;
    }

    public final void destroyApp(boolean unconditional){
        running = false;
    }
    public final void pauseApp(){
        return;
    }
  
}
