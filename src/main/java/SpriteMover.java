/*
 * Runs once on its own thread to knock one car sprite, picked by index from the canvas's car list,
 * 30 pixels up and 36 sideways, then half a second later clears the canvas's crash state.
 */
import javax.microedition.lcdui.game.Sprite;

final class SpriteMover extends Thread {

    private final int spriteIndex;
    private final AmbulanceCanvas game;

	SpriteMover(AmbulanceCanvas canvas, int spriteIndex) {
		game = canvas;
		this.spriteIndex = spriteIndex;
	}

	public final void run() {
	    int x;
	    ((Sprite) AmbulanceCanvas.getCars(game).elementAt(spriteIndex)).move(0, -30);
	    // A car sitting exactly on one of the three lane x positions shifts right; any other x
	    // shifts left.
	    if((x = ((Sprite) AmbulanceCanvas.getCars(game).elementAt(spriteIndex)).getX()) == game.laneX[0] || x == game.laneX[1] || x == game.laneX[2]) {        	
	        ((Sprite) AmbulanceCanvas.getCars(game).elementAt(spriteIndex)).setPosition(x + 36, ((Sprite) AmbulanceCanvas.getCars(game).elementAt(spriteIndex)).getY());
	    } else {
	        ((Sprite) AmbulanceCanvas.getCars(game).elementAt(spriteIndex)).setPosition(x - 36, ((Sprite) AmbulanceCanvas.getCars(game).elementAt(spriteIndex)).getY());
	    }
	    AmbulanceCanvas.sleepFor(500);
	    game.crashed = false;
	    game.hitCar = -1;
	}
}
