/*
 * An AWT Frame hosting a Game: it sizes itself to the requested client area plus room for the
 * title bar, forwards painting and input events to the game, and shifts the drawing origin and
 * mouse y by 24 pixels so the game works in client coordinates. The constructor shows the window
 * before resizing, then keeps a translated Graphics.
 */
package flea;

import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

public class GameWindow extends Frame
{
	int width;

	int height;

	int offsetMode = 0;

	/**
	 * Height added to every requested size; 48 instead of 28 when extraChrome is set.
	 */
	int chromeHeight = 28;

	Game game;

	Graphics graphics;

	public GameWindow(Game game, int width, int height, String title,
			boolean resizable, boolean extraChrome)
	{
		this.width = width;
		this.height = height;
		this.game = game;
		if (extraChrome)
			this.chromeHeight = 48;
		else
			this.chromeHeight = 28;
		super.setTitle(title);
		super.setResizable(resizable);
		show();
		toFront();
		resize(this.width, this.height);
		graphics = getGraphics();
	}

	public final void paint(Graphics graphics)
	{
		game.paint(graphics);
	}

	public int clientWidth()
	{
		return super.size().width;
	}

	public void resize(int width, int height)
	{
		super.resize(width, height + chromeHeight);
	}

	public int clientHeight()
	{
		return super.size().height - chromeHeight;
	}

	public Graphics getGraphics()
	{
		Graphics graphics = super.getGraphics();
		// offsetMode 0 moves the origin down 24 pixels, matching the mouse offset in handleEvent;
		// any other value moves it 5 pixels left.
		if (offsetMode == 0)
			graphics.translate(0, 24);
		else
			graphics.translate(-5, 0);
		return graphics;
	}

	public boolean handleEvent(Event event)
	{
		if (event.id == Event.KEY_PRESS)
			game.keyDown(event, event.key);
		else if (event.id == Event.KEY_RELEASE)
			game.keyUp(event, event.key);
		else if (event.id == Event.MOUSE_DOWN)
			game.mouseDown(event, event.x, event.y - 24);
		else if (event.id == Event.MOUSE_DRAG)
			game.mouseDrag(event, event.x, event.y - 24);
		else if (event.id == Event.MOUSE_UP)
			game.mouseUp(event, event.x, event.y - 24);
		else if (event.id == Event.MOUSE_MOVE)
			game.mouseMove(event, event.x, event.y - 24);
		else if (event.id == Event.WINDOW_DESTROY)
			game.destroy();
		else if (event.id == Event.ACTION_EVENT)
			game.action(event, event.target);
		else if (event.id == Event.KEY_ACTION)
			game.keyDown(event, event.key);
		else if (event.id == Event.KEY_ACTION_RELEASE)
			game.keyUp(event, event.key);

		// Every event is reported as handled.
		return true;
	}
}
