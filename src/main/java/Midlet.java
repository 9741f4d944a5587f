/*
 * Runs the MIDP lifecycle. The first startApp builds the renderer, game state, sound player and
 * buy menu, then links them in a second pass, because bindCanvas and bindReferences read the
 * midlet's canvas and gameState fields. Later startApp calls only show the existing canvas again,
 * and releaseResources drops every reference and ends the midlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet
{
  public GameState gameState;
  public BuyMenu buyMenu;
  public SoundPlayer soundPlayer;
  public GameRenderer canvas;
  public String version = "1.0.0";
  public String gameName = "Game Name";

  public final void startApp() throws MIDletStateChangeException
  {
    try
    {
      String str;
      if ((str = readAppProperty("MIDlet-Version")) != null)
        this.version = str;
      if ((str = readAppProperty("MIDlet-Name")) != null)
        this.gameName = str;
      // A null canvas marks the first start; after a pause the existing objects are reused.
      if (this.canvas == null)
      {
        this.canvas = new GameRenderer(this);
        this.gameState = new GameState(this);
        this.soundPlayer = new SoundPlayer(this);
        buyMenu = new BuyMenu(this);

        this.canvas.linkAssets();
        this.gameState.init();
        this.soundPlayer.bindCanvas();
        buyMenu.bindReferences();
        Display.getDisplay(this).setCurrent(canvas);
        // The game thread starts only after the canvas is the current display.
        this.canvas.startThread();
      }
      else
      {
        Display.getDisplay(this).setCurrent(canvas);
      }
    }
    catch (Exception e)
    {
      System.out.println("Exception in Class Loading... ");
      e.printStackTrace();
    }
  }

  public final void pauseApp()
  {
    if (this.canvas != null)
      this.canvas.pauseOnHide();
  }

  public final void destroyApp(boolean unconditional)
  {
  }

  public final void releaseResources()
  {
    this.gameState = null;
    this.soundPlayer = null;
    this.canvas = null;
    buyMenu = null;
    notifyDestroyed();
  }

  public final String readAppProperty(String name)
  {
    return super.getAppProperty(name);
  }
}
