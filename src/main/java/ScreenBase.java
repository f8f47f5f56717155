import javax.microedition.lcdui.Canvas;

/** The game's base screen: a MIDP Canvas that GameScreen draws on and takes the keys of. */
public abstract class ScreenBase extends Canvas
{
}
