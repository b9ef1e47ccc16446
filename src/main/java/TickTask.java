/*
 * Each timer tick raises the canvas's start countdown and speed level by one, with no upper limit
 * here.
 */
import java.util.TimerTask;

final class TickTask extends TimerTask {
    
    private final AmbulanceCanvas game;
    
    TickTask(AmbulanceCanvas canvas) {
        game = canvas;
    }

    public final void run() {
        game.startCountdown++;
        game.speedLevel++;
    }
}
