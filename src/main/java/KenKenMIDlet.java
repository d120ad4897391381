/*
 * Supplies the game handler: a PuzzleScreen bound to this MIDlet.
 */
import com.synorex.midp.CapcomMIDlet;
import com.synorex.midp.GameHandler;

// MIDlet entry point
public class KenKenMIDlet extends CapcomMIDlet
{
	protected final GameHandler createGame()
	{
		return new PuzzleScreen(this);
	}
}
