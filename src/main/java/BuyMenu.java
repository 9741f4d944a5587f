/*
 * Drives a purchase screen set up from application properties. The constructor reads HO-BuySetup
 * into the menu and exit flags, and the label and URL are looked up for the language at
 * state.chosenLang. bindReferences must run after the midlet has built its canvas and game state,
 * because buildLabel, loadBuyUrl, paint and handleKey all read them. The left soft key hands
 * buyUrl to the platform and then shuts the midlet down.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class BuyMenu
  implements Palette
{
  public Midlet midlet;
  public GameRenderer canvas;
  public GameState state;
  public boolean menuEnabled;
  public boolean exitEnabled;
  /**
   * Language tags indexed by state.chosenLang, which must be 0 to 4; the chosen tag is appended to
   * the HO-Label- and HO-URL- property keys.
   */
  private static final String[] languages = { "en-GB", "fr-FR", "it-IT", "de-DE", "es-ES" };
  public String buyUrl = null;

  public BuyMenu(Midlet midlet)
  {
    this.midlet = midlet;

    String text = null;
    if (((text = midlet.readAppProperty("HO-BuySetup")) != null) && (text.length() != 0))
      parseSetup(text);
  }

  public final void bindReferences()
  {
    this.canvas = this.midlet.canvas;
    this.state = this.midlet.gameState;
  }

  /**
   * Splits at the first comma and matches each trimmed side, ignoring case, against menu and exit,
   * so "Menu, exit" sets both flags. With no comma, comma is -1 and substring(0) is the whole
   * value, so a lone "exit" sets exitEnabled. Any other word is ignored.
   */
  private void parseSetup(String value)
  {
    int comma;
    if ((comma = value.indexOf(",")) > -1)
    {
      if (value.substring(0, comma).trim().toLowerCase().equals("menu"))
      {
        this.menuEnabled = true;
      }
      else if (value.substring(0, comma).trim().toLowerCase().equals("exit")) {
        this.exitEnabled = true;
      }if (comma <= value.length())
      {
        if (value.substring(comma + 1).trim().toLowerCase().equals("menu"))
        {
          this.menuEnabled = true;
          return;
        }
        if (value.substring(comma + 1).trim().toLowerCase().equals("exit"))
        {
          this.exitEnabled = true;
          return;
        }
      }
    }
    else if (comma <= value.length())
    {
      if (value.substring(comma + 1).trim().toLowerCase().equals("menu"))
      {
        this.menuEnabled = true;
        return;
      }
      if (value.substring(comma + 1).trim().toLowerCase().equals("exit"))
        this.exitEnabled = true;
    }
  }

  public final String buildLabel()
  {
    String key = "HO-Label-" + languages[this.state.chosenLang];
    String label = null;

    if (((label = this.midlet.readAppProperty(key)) == null) || (label.length() == 0))
      return this.canvas.textTable[24];
    this.state.setText(24, decodeUnicodeEscapes(label));
    return this.canvas.textTable[24];
  }

  private String decodeUnicodeEscapes(String value)
  {
    if (value.indexOf("\\u") < 0)
      return value;

    StringBuffer buffer = new StringBuffer(value);
    char[] unicode = new char[4];
    int i = 0;

    do
    {
      if ((buffer.charAt(i++) == '\\') && (buffer.charAt(i) == 'u'))
      {
        buffer.getChars(i + 1, i + 5, unicode, 0);
        buffer.setCharAt(i - 1, (char)Integer.parseInt(new String(unicode), 16));
        buffer.delete(i, i + 5);
      }
    }
    while (i < buffer.length());

    return buffer.toString();
  }

  public final String loadBuyUrl()
  {
    String key = "HO-URL-" + languages[this.state.chosenLang];
    String url = null;

    // Without a URL for the language both flags are cleared, which switches the buy option off.
    if (((url = this.midlet.readAppProperty(key)) == null) || (url.length() == 0))
    {
      this.menuEnabled = false;
      this.exitEnabled = false;
      return null;
    }
    return url;
  }

  public final void openBuyUrl()
  {
    try
    {
      this.midlet.platformRequest(this.buyUrl);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Runs even when platformRequest throws an exception, so the midlet exits after this call
    // either way.
    this.midlet.releaseResources();
  }

  public final void paint(Graphics g)
  {
    this.state.paintFrame(g);
    this.state.paintHeader(g);

    // Text entries 39 to 41 are drawn 11 pixels apart around the screen centre; anchor 17 is
    // Graphics.HCENTER | Graphics.TOP.
    this.canvas.drawPackedText(39, ShooterCanvas.centerX, ShooterCanvas.centerY - 11, 17, this.canvas.bulletImages, 0, 0, g);
    this.canvas.drawPackedText(40, ShooterCanvas.centerX, ShooterCanvas.centerY, 17, this.canvas.bulletImages, 0, 0, g);
    this.canvas.drawPackedText(41, ShooterCanvas.centerX, ShooterCanvas.centerY + 11, 17, this.canvas.bulletImages, 0, 0, g);
  }

  /**
   * The left soft key opens the URL and the right one sets state 8.
   */
  public final void handleKey(int keyCode)
  {
    switch (keyCode)
    {
    case FullCanvas.KEY_SOFTKEY1:
      openBuyUrl();
      return;
    case FullCanvas.KEY_SOFTKEY2:
      this.state.navigateTo(8);
      return;
    }
  }
}
