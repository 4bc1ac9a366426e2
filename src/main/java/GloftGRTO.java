/*
 * Ties the MIDlet lifecycle to one shared GameCore, created in the constructor; pause and destroy
 * forward to the core before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

public class GloftGRTO extends MIDlet{
	public static GloftGRTO instance;
	public static GameCore game;
	
	public GloftGRTO() {
		GloftGRTO.instance = this;
		GloftGRTO.game = new GameCore();
	}	
	public void startApp() {
		GloftGRTO.game.start();
	}
	public void pauseApp() {
		GameCore.pause();
		notifyPaused();
	}
	public void destroyApp(boolean unconditional) {
		GloftGRTO.game.destroy();
		notifyDestroyed();
	}
}
