import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** The jobs in the order a player meets them; the exit that closes the MIDlet comes last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class, MenuTest.class, GameTest.class, SaveTest.class})
public class AllTests {
}
