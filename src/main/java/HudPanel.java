/*
 * A hud drawn over the game, reading its state through animator.
 */
import javax.microedition.lcdui.Graphics;

/**
 * What is drawn over a running Animator.
 */
public abstract class HudPanel {

    public Animator animator;

    public abstract void draw(Graphics graphics);
}
