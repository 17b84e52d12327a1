/*
 * Unit tests for the analysis steps in action. They cover reading log text into numbered,
 * described actions, building the activity graph, and finding the fewest-transition route from the
 * entry activity to each other activity. They also cover dropping noise and repeated bug reports,
 * and pairing bugs with routes and exception texts. Three private helpers build the inputs as JSON
 * strings or bare TestAction objects. One step's result feeds the next: getShortestPath takes
 * getAppActivity's list with the actions, and addBugDesc fills the tasks that getTasks returns.
 */
package analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import VO.AppActivity;
import VO.BugDetail;
import VO.Task;
import VO.TestAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import org.junit.Test;

public class RulesTest {

    /**
     * Builds one log entry as a JSON object with values spliced in unescaped; entries are joined
     * with no comma or brackets, so getTestAction is given the bare run of objects.
     */
    private static String logEntry(String type, String message, String before, String after){
        return "{\"type\": \"" + type + "\", \"message\": \"" + message + "\", \"activityBeforeAction\": \""
                + before + "\", \"activityAfterAction\": \"" + after + "\"}";
    }

    /**
     * Builds an action holding only its two activities, which is all the graph and route methods
     * are given here.
     */
    private static TestAction move(String before, String after){
        TestAction testAction = new TestAction();
        testAction.activityBeforeAction = before;
        testAction.activityAfterAction = after;
        return testAction;
    }

    /**
     * Builds one bug report as JSON with values spliced in unescaped, so arguments must not
     * contain quotes or backslashes.
     */
    private static String bug(String content, String component, String screenShot, String udid, String activity){
        return "{\"bugInfo\": {\"content\": \"" + content + "\", \"component\": \"" + component + "\", \"screenShot\": \""
                + screenShot + "\"}, \"deviceInfo\": {\"udid\": \"" + udid + "\"}, \"currentActivity\": \"" + activity + "\"}";
    }

    @Test
    public void describesEachKindOfAction() {
        ArrayList<TestAction> testActions = action.getTestAction(
                logEntry("CLICK", "Click Cancel button", ".A", ".A")
                + logEntry("CLICK", "Click Return button", ".A", ".A")
                + logEntry("CLICK", "Click on Settings, menu", ".A", ".B")
                + logEntry("INPUT", "Input username with value admin", ".B", ".B"));
        String cancel = testActions.get(0).desc;
        String back = testActions.get(1).desc;
        String click = testActions.get(2).desc;
        String input = testActions.get(3).desc;

        //steps are numbered from 1
        for (int i = 0; i < testActions.size(); i++) {
            // Each desc opens with a label whose text before the first " : " ends in the step
            // number, so index 2 must end in 3.
            assertTrue(testActions.get(i).desc.split(" : ")[0].endsWith(String.valueOf(i + 1)));
        }
        //Cancel and Return have texts of their own, not the clicked word
        assertFalse(cancel.contains("button"));
        assertFalse(back.contains("button"));
        // Comparing from the first " : " onward leaves out the step labels, so the two actions
        // must differ in the text itself.
        assertNotEquals(cancel.substring(cancel.indexOf(" : ")), back.substring(back.indexOf(" : ")));
        //commas are stripped, word 2 of a click
        assertEquals("Click on Settings menu", testActions.get(2).message);
        // The comma after Settings is removed before splitting, so word 2 is "Settings" rather
        // than "Settings,".
        assertTrue(click.contains("Settings; "));
        //words 1 and 4 of another action
        assertTrue(input.contains("username; ") && input.endsWith(" admin"));
        //the activity change only where it changes
        assertTrue(click.endsWith(" : .A -> .B"));
        assertFalse(cancel.contains("->") || input.contains("->"));
    }

    @Test
    public void findsFewestTransitionsFromEntry() {
        // Edges are A to B, B to C, C to D, D to A, B to D, A to D and D to Launcher. From .A,
        // both .B and .D are one transition away, and .C is two, via indices 0 and 1.
        ArrayList<TestAction> testActions = new ArrayList<TestAction>(Arrays.asList(
                move(".A", ".B"), move(".B", ".C"), move(".C", ".D"), move(".D", ".A"),
                move(".B", ".D"), move(".A", ".D"), move(".D", ".Launcher")));
        ArrayList<AppActivity> activities = action.getAppActivity(testActions);

        //no node or edge for the launcher
        assertEquals(Arrays.asList(new AppActivity(".A"), new AppActivity(".B"), new AppActivity(".C"), new AppActivity(".D")), activities);
        // Nodes come in first-seen order, so index 3 is .D; AppActivity compares by name, so
        // freshly made objects match.
        assertEquals(Arrays.asList(new AppActivity(".A")), activities.get(3).nextActivity);

        Map<String, LinkedList<TestAction>> shortestPath = action.getShortestPath(activities, testActions);
        //keyed by the last activity; the entry gets none, even through the route back to it
        assertEquals(3, shortestPath.size());
        assertFalse(shortestPath.containsKey(".A"));
        assertEquals(Arrays.asList(testActions.get(0), testActions.get(1)), shortestPath.get(".C"));
        //the later .A -> .D is shorter than .A -> .B -> .D
        assertEquals(Arrays.asList(testActions.get(5)), shortestPath.get(".D"));
    }

    @Test
    public void dropsNoiseAndRepeats() {
        // The Trace, QueryController and UiObject entries n1 to n4 are dropped. s3 matches s1 in
        // content, component, device and activity, so only the first is kept and input order is
        // preserved.
        ArrayList<BugDetail> bugDetails = action.getBugDetail("["
                + bug("Error opening trace file: No such file or directory", "Trace", "n1", "d1", ".A") + ","
                + bug("java.lang.NullPointerException", "AndroidRuntime", "s1", "d1", ".A") + ","
                + bug("selector found", "QueryController", "n2", "d1", ".A") + ","
                + bug("java.lang.ClassCastException", "AndroidRuntime", "s2", "d1", ".B") + ","
                + bug("Skipping invisible child", "UiObject", "n3", "d1", ".A") + ","
                + bug("java.lang.NullPointerException", "AndroidRuntime", "s3", "d1", ".A") + ","
                + bug("Matched selector", "UiObject", "n4", "d1", ".A") + ","
                + bug("java.lang.NullPointerException", "AndroidRuntime", "s4", "d2", ".A") + ","
                + bug("java.lang.NullPointerException", "AndroidRuntime", "s5", "d1", ".B") + "]");
        ArrayList<String> kept = new ArrayList<String>();
        for (BugDetail bugDetail : bugDetails) {
            kept.add(bugDetail.bugInfo.screenShot);
        }
        //s3 repeats s1; another device or activity is another bug
        assertEquals(Arrays.asList("s1", "s2", "s4", "s5"), kept);
    }

    @Test
    public void buildsAndDescribesTasks() {
        ArrayList<BugDetail> bugDetails = action.getBugDetail("["
                + bug("java.lang.IllegalStateException: closed", "AndroidRuntime", "s1", "d1", ".B") + ","
                + bug("boom", "AndroidRuntime", "s2", "d1", ".Z") + "]");
        HashMap<String, LinkedList<TestAction>> shortestPath = new HashMap<String, LinkedList<TestAction>>();
        LinkedList<TestAction> steps = new LinkedList<TestAction>(Arrays.asList(move(".A", ".B")));
        shortestPath.put(".B", steps);
        // .Z has no entry in the route map, so its task gets an empty step list, not null.
        ArrayList<Task> tasks = action.getTasks(bugDetails, shortestPath, true);

        assertSame(steps, tasks.get(0).steps);
        assertTrue(tasks.get(1).steps.isEmpty());

        // Both names occur in "IllegalStateException: closed", while "boom" holds neither.
        action.addBugDesc(action.getExceptionDesc("[{\"name\": \"IllegalStateException\", \"zh\": \"first\"},"
                + "{\"name\": \"Exception\", \"zh\": \"second\"}]"), tasks);
        //the later match wins
        assertEquals("second", tasks.get(0).bugDesc);
        //no match: the fallback text
        assertTrue(tasks.get(1).bugDesc.contains("ndroid"));
    }
}
