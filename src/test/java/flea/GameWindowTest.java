/*
 * Starts the game through main, finds the window it opened and feeds it synthetic AWT events on
 * the event thread. It checks that mouse and key events reach the Game fields and that a close
 * event disposes the window.
 */
package flea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import org.junit.Test;

public class GameWindowTest
{
	static void dispatch(GameWindow window, AWTEvent event) throws Exception
	{
		// invokeAndWait blocks until the event has been handled, so the asserts that follow see
		// its effect.
		EventQueue.invokeAndWait(() -> window.dispatchEvent(event));
	}

	@Test
	public void windowHandsInputAndCloseToTheGame() throws Exception
	{
		Game.main(new String[0]);
		GameWindow window = null;
		// getFrames can also return frames disposed earlier, so only a displayable GameWindow is
		// taken.
		for (Frame frame : Frame.getFrames())
			if (frame instanceof GameWindow && frame.isDisplayable())
				window = (GameWindow) frame;
		Game game = window.game;

		dispatch(window, new MouseEvent(window, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON1_DOWN_MASK, 50, 80, 1, false, MouseEvent.BUTTON1));
		assertEquals(50, game.mouseX);
		// A press at y 80 arrives as 56 while x is unchanged, so the window shifts y up by 24
		// before handing it to the game.
		assertEquals(56, game.mouseY);
		assertEquals(1, game.mouseButton);

		dispatch(window, new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		// The game gets the character code of 'a', 97, not the key code VK_A.
		assertEquals(97, game.key);
		dispatch(window, new KeyEvent(window, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		assertEquals(0, game.key);

		dispatch(window, new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		assertFalse(window.isDisplayable());
	}
}
