/*
 * The start of the game: the MIDlet the phone runs. It lists the nine levels and races the chosen
 * one on the single GameCanvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Lists the levels, and on a selection sets up that level on the single GameCanvas, shows it and
 * starts its race thread; the canvas calls showLevels when a race ends. pauseApp and destroyApp
 * reach the race through the canvas statics.
 */
public final class GameMidlet extends MIDlet implements CommandListener
{
	List levels;

	GameCanvas canvas;

	protected void startApp()
	{
		// startApp runs again on resume, so returning here keeps the existing list and canvas.
		if(levels != null)
			return;
		levels = new List("Levels", List.IMPLICIT);
		for(int i = 1; i <= 9; i++)
			levels.append("Level " + i, null);
		levels.setCommandListener(this);
		canvas = new GameCanvas(this);
		showLevels();
	}

	protected void pauseApp()
	{
		GameCanvas.paused = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.loop = null;
		// player stays null until the first level starts, so there is nothing to release before
		// then.
		if(GameCanvas.player == null)
			return;
		GameCanvas.player.releaseBuffers();
		for(int i = 0; i < GameCanvas.enemies.length; i++)
			GameCanvas.enemies[i].releaseBuffers();
	}

	public void commandAction(Command c, Displayable d)
	{
		if(c != List.SELECT_COMMAND)
			return;
		// The list index, 0 for "Level 1", is the level index into the canvas tables.
		canvas.startLevel(levels.getSelectedIndex());
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	final void showLevels()
	{
		Display.getDisplay(this).setCurrent(levels);
	}
}
