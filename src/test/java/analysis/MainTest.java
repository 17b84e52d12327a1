package analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import VO.Task;
import com.alibaba.fastjson.JSON;
import java.util.List;
import org.junit.Test;

public class MainTest {

    //the whole job on tasks/example, read back from the file it writes
    @Test
    public void writesTasksForExample() throws Exception {
        action.main(new String[]{"example"});
        List<Task> tasks = JSON.parseArray(action.readTestData("./tasks/example/bb2h.json"), Task.class);

        //the repeat and the QueryController noise are dropped
        assertEquals(2, tasks.size());
        Task about = tasks.get(0);
        assertEquals(".AboutActivity", about.currentActivity);
        assertEquals("emulator-5554", about.deviceInfo.udid);
        assertEquals("bug_1785578410000.png", about.bugScreenShot);
        //two transitions from the entry, in order
        assertEquals(2, about.steps.size());
        assertEquals("Click on Settings menu", about.steps.get(0).message);
        assertEquals("Click on About", about.steps.get(1).message);
        assertTrue(about.bugDesc.startsWith("空指针异常"));

        Task login = tasks.get(1);
        assertEquals(".LoginActivity", login.currentActivity);
        assertEquals("Click Login button", login.steps.get(0).message);
        //SecurityException is not listed, so the fallback text is used
        assertTrue(login.bugDesc.contains("ndroid"));
    }
}
