/*
 * Tests that timestamp-named screenshot files are read from a folder and spread over actions by
 * time. Also tests that outputShortestPath prints each route with the screenshots its actions
 * hold. A temporary folder supplies empty files, and System.out is swapped for a byte buffer to
 * capture the printout.
 */
package analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import VO.TestAction;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScreenShotTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static TestAction actionAt(String timeBeforeAction){
        TestAction testAction = new TestAction();
        testAction.timeBeforeAction = timeBeforeAction;
        return testAction;
    }

    //2026-08-01 10:00:00 UTC is 1785578400000
    @Test
    public void attachesScreenShotsInTimeOrder() throws Exception {
        // Creates files at 1, 3, 5 and 7 seconds past the hour in shuffled order, so the expected
        // lists show they are ordered by time, not by creation.
        for (String millis : new String[]{"03000", "07000", "01000", "05000"}) {
            folder.newFile("shot_17855784" + millis + ".png");
        }
        // Actions sit at 0.5, 4 and 8 seconds. Each but the last gets the shots up to the next
        // action, starting with the latest shot taken before it, which is why the 3-second shot
        // appears in two lists.
        ArrayList<TestAction> testActions = new ArrayList<TestAction>(Arrays.asList(
                actionAt("2026-08-01 10:00:00,500"), actionAt("2026-08-01 10:00:04,000"), actionAt("2026-08-01 10:00:08,000")));
        action.addScreenShot(testActions, action.getScreenShots(folder.getRoot().getPath()));

        //the first action has no screenshot before it
        assertEquals(Arrays.asList("shot_1785578401000.png", "shot_1785578403000.png"), testActions.get(0).screenShot);
        assertEquals(Arrays.asList("shot_1785578403000.png", "shot_1785578405000.png", "shot_1785578407000.png"),
                testActions.get(1).screenShot);
        //after the last screenshot
        assertNull(testActions.get(2).screenShot);
    }

    @Test
    public void printsTheScreenShotsAnActionHolds() {
        TestAction first = actionAt("2026-08-01 10:00:00,500");
        first.message = "Click Login button";
        first.desc = "step";
        first.screenShot = new ArrayList<String>(Arrays.asList("a.png", "b.png"));
        HashMap<String, LinkedList<TestAction>> shortestPath = new HashMap<String, LinkedList<TestAction>>();
        shortestPath.put(".LoginActivity", new LinkedList<TestAction>(Arrays.asList(first)));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The finally block puts the real System.out back even if printing throws, so later tests
        // print normally.
        System.setOut(new PrintStream(out, true));
        try {
            action.outputShortestPath(shortestPath);
        } finally {
            System.setOut(stdout);
        }
        String expected = " .LoginActivity\nmessage: Click Login button\ndesc step\nscreenShot: \na.png\nb.png\n";
        // Only the text from " .LoginActivity" onward is compared, so anything printed before it
        // is ignored.
        assertEquals(expected, out.toString().substring(out.toString().indexOf(" .LoginActivity")));
    }
}
