/*
 * Leaves the screen at main-menu row 5 once with the right soft key, then confirms it with the
 * left soft key, which must end the MIDlet and pass the platform a store link.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.*;

public class BuyTest
{
    @Test
    public void buyScreenOpensTheStoreUrlOrGoesBack()
    {
        List<String> messages = new ArrayList<>();
        // The platform request is seen through the message texts gathered here.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Game.toMainMenu();
        Game.choose(5, 23);
        Game.press(Game.RIGHT_SOFT, 8);
        Game.choose(5, 23);
        Game.press(Game.LEFT_SOFT);
        Game.await("the MIDlet to end", () -> Game.midlet.canvas == null);
        Game.await("the platform request", () -> messages.toString().contains("http://localhost:8080/buy/en"));
    }
}
