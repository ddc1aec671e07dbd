/*
 * Shows the mouse position, button state and last key as one line of text, either as an applet or,
 * through main, inside a 512 by 344 GameWindow. Each input handler stores its value in a field and
 * calls redraw, which repaints the window if one exists and the applet otherwise. paint then reads
 * those fields.
 */
package flea;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;

public class Game extends Applet
{
	/**
	 * Set only by main, so it stays null when the code runs as an applet.
	 */
	GameWindow window;

	int key = 0;

	int mouseX = 0;

	int mouseY = 0;

	int mouseButton = 0;

	public static void main(String[] args)
	{
		Game game = new Game();
		game.window = new GameWindow(game, 512, 344, "flea", false, false);
		ResourceLoader.setHost(game, false);
	}

	public void init()
	{
		ResourceLoader.setHost(this, true);
	}

	public void paint(Graphics graphics)
	{
		graphics.drawString("mouse " + mouseX + "," + mouseY + " button "
				+ mouseButton + " key " + key, 10, 40);
	}

	boolean redraw()
	{
		if (window != null)
			window.repaint();
		else
			repaint();
		return true;
	}

	public boolean keyDown(Event event, int key)
	{
		this.key = key;
		return redraw();
	}

	public boolean keyUp(Event event, int key)
	{
		this.key = 0;
		return redraw();
	}

	public boolean mouseDown(Event event, int x, int y)
	{
		// Under the AWT 1.0 event model a right-button press carries the meta modifier, so it is
		// recorded as button 2.
		if (event.metaDown())
			mouseButton = 2;
		else
			mouseButton = 1;
		return mouseMove(event, x, y);
	}

	public boolean mouseDrag(Event event, int x, int y)
	{
		return mouseMove(event, x, y);
	}

	public boolean mouseUp(Event event, int x, int y)
	{
		mouseButton = 0;
		return mouseMove(event, x, y);
	}

	public boolean mouseMove(Event event, int x, int y)
	{
		mouseX = x;
		mouseY = y;
		return redraw();
	}

	public void destroy()
	{
		if (window != null)
			window.dispose();
	}
}
