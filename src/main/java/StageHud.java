/*
 * Draws the hud from the animator's play time and finished flag, so animator must be set before
 * draw is called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game's hud: the level title, the play time, the pause softkey and, once the level is
 * solved, the message and the key that goes on.
 */
public final class StageHud extends HudPanel {

    public void draw(Graphics graphics) {
        GameCanvas.setCurrentFont(1);
        GameCanvas.drawStringById(graphics, GameCanvas.selectedLevel + 134, GameCanvas.screenWidth >> 1, 4, 17);
        GameCanvas.setCurrentFont(0);
        long seconds = animator.elapsedTime / 1000L;
        // Shows minutes and zero-padded seconds: 65 s as 1:05, and 600 s as 10:00.
        String time = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        GameCanvas.drawText(graphics, GameCanvas.encodeString(time), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - GameCanvas.fontHeight, 17);
        // Once the level is finished, the centre message and a different softkey replace the pause
        // key.
        if (animator.finished) {
            GameCanvas.setCurrentFont(1);
            GameCanvas.drawStringById(graphics, 101, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            GameCanvas.setCurrentFont(0);
            GameCanvas.drawSoftkey(graphics, 0, 31);
        } else {
            GameCanvas.drawSoftkey(graphics, 2, 100);
        }
    }
}
