/*
 * Builds reproduction tasks for the bugs found in one test run. main reads bugList.json under
 * ./tasks/<argument>, filters and de-duplicates the bugs, and groups them by device udid into that
 * folder's subdirectories. For each device that has bugs, the steps are: parse TestAction.log into
 * actions with step descriptions, attach nearby screenshots by timestamp, build an activity
 * transition graph, and run a breadth-first search from the first activity to map each reached
 * activity to the chain of actions leading to it. Each bug is then paired with the chain whose
 * activity matches its current activity and with a description from ExceptionType.json. All tasks
 * are written as JSON to bb2h.json. Actions are changed in place before the chains share them, so
 * the descriptions and screenshots added early appear in every task that reuses an action.
 */
package analysis;

import VO.AppActivity;
import VO.BugDetail;
import VO.ExceptionDesc;
import VO.Task;
import VO.TestAction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so no state is kept between calls; data moves only through arguments and
 * return values.
 */
public class action {

    /**
     * Joins the file's lines with no separator, so line breaks vanish. For example, the lines
     * "{a}" and "{b}" become "{a}{b}". getTestAction relies on this because it splits records on
     * "}".
     */
    public static String readTestData(String path) throws IOException {
        File file = new File(path);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String tempStr;
        StringBuilder sbf = new StringBuilder();
        while ((tempStr = reader.readLine()) != null){
            sbf.append(tempStr);
        }
        reader.close();
        return sbf.toString();
    }

    /**
     * Treats the log as JSON objects written back to back. Splitting on "}" removes the brace, so
     * each piece gets it back. For example, "{x}{y}" gives "{x" and "{y", which become "{x}" and
     * "{y}". Nested objects inside one record would be cut apart by this split.
     */
    public static ArrayList<TestAction> getTestAction(String data){
        String[] actions = data.split("}");
        for (int i = 0; i < actions.length; i++){
            actions[i] += "}";
            // Removes the two-character sequence backslash and n, not a real newline, because
            // replace matches literally.
            actions[i] = actions[i].replace("\\n","");
        }
        ArrayList<TestAction> testActions = new ArrayList<TestAction>();
        for (int i = 0; i < actions.length; i++){
            testActions.add(JSON.parseObject(actions[i], TestAction.class));
        }
        // Descriptions are written into the same TestAction objects that are returned, numbered by
        // log order.
        addDescription(testActions);
        return testActions;
    }

    //添加描述信息
    public static void addDescription(ArrayList<TestAction> testActions){
        int length = testActions.size();
        for(int i = 0; i < length; i++){
            TestAction action = testActions.get(i);
            // Commas are removed first so that the space-split word indexes below are not shifted
            // by punctuation.
            action.message = action.message.replace(",","");
            if(action.type.equals("CLICK")){
                if(action.message.contains("Click Cancel button")){
                    // Each description starts with a fixed prefix and the step number i + 1. For
                    // example, the third action in the log is numbered 3.
                    action.desc = "\u93bf\u5d84\u7d94" + (i + 1) + " : \u9410\u7470\u56ae\u5bee\u572d\u7365\u9359\u6828\u79f7\u93b8\u5910\u6333";
                }
                else if(action.message.contains("Click Return button")){
                    action.desc = "\u93bf\u5d84\u7d94" + (i + 1) + " : \u9410\u7470\u56ae\u6769\u65bf\u6d16\u95bf\ufffd";
                }
                else {
                    // Takes the third space-separated word of the message. For example, "Click on
                    // Login" gives "Login". A shorter message throws
                    // ArrayIndexOutOfBoundsException.
                    action.desc = "\u93bf\u5d84\u7d94" + (i + 1) + " : \u9410\u7470\u56ae; \u6d63\u5d87\u7586 \u951b\ufffd" + action.message.split(" ")[2];
                }

                // Appends the source and target activities only when the click changed the
                // activity.
                if(!(action.activityAfterAction.equals(action.activityBeforeAction))){
                    action.desc += "; \u6924\u7538\u6f70\u74ba\u5ba0\u6d46 : " + action.activityBeforeAction + " -> " + action.activityAfterAction;
                }
            }else {
                // Any type other than CLICK uses words 1 and 4 of the message, so such messages
                // need at least five words. For example, "Input Username with value: abc" gives
                // "Username" and "abc".
                action.desc = "\u93bf\u5d84\u7d94" + (i + 1) + " : \u6748\u64b3\u53c6; \u6d63\u5d87\u7586 \u951b\ufffd" + action.message.split(" ")[1]
                        + "; \u934a\ufffd \u951b\ufffd " + action.message.split(" ")[4];
            }
        }
    }

    //获取activity节点
    public static ArrayList<AppActivity> getAppActivity(ArrayList<TestAction> testActions){
        // Builds a graph with one node per activity and one edge per distinct transition. Existing
        // nodes are found through AppActivity's equals via contains and indexOf. For example,
        // actions A→A, A→B, B→C and C→A give the nodes [A, B, C] and the edges A:[B], B:[C],
        // C:[A].
        int length = testActions.size();
        ArrayList<AppActivity> activities = new ArrayList<AppActivity>();
        for(int i = 0; i < length; i++){
            TestAction action = testActions.get(i);
            AppActivity appActivity = new AppActivity(action.activityBeforeAction);

            //如果该动作的前一页面不存在，说明该页面是从其他页面跳转而来，需要创建该节点
            if(!activities.contains(appActivity)){
                // The first node added comes from the first action's before-activity, and
                // getShortestPath uses activities.get(0) as the search entry.
                activities.add(appActivity);
            }else {
                //如果该动作的前一页面已经存在，则对象指针指向该页面
                appActivity = activities.get(activities.indexOf(appActivity));
            }

            //如果该动作没有页面跳转或者跳转到启动器页面，忽略之
            if(!(action.activityBeforeAction.equals(action.activityAfterAction))
                    && !action.activityAfterAction.equals(".Launcher")){
                //如果该动作的下一页面不存在，说明该页面尚未经过，需要创建该节点，并添加以该页面为起点到下一页面的边
                AppActivity temp = new AppActivity(action.activityAfterAction);
                // An edge to a target that is already listed is skipped, so each nextActivity
                // holds a target at most once.
                if(!appActivity.nextActivity.contains(temp)){
                    if(activities.contains(temp)){
                        // Reuses the existing node rather than the new temp, so every edge to an
                        // activity points at the same shared object and its own edges stay
                        // reachable.
                        appActivity.nextActivity.add(activities.get(activities.indexOf(temp)));
                    }
                    else {
                        activities.add(temp);
                        appActivity.nextActivity.add(temp);
                    }
                }
            }
        }

        return activities;
    }

    /**
     * set holds visited nodes. A node's last is set only when it is first queued, so each entry in
     * paths is the fewest-transition path to it. For example, "A->B" followed by "A->B->C".
     */
    public static void bfs(Set<AppActivity> set, ArrayList<String> paths, LinkedList<AppActivity> queue){
        while (queue.size() > 0){
            AppActivity current = queue.poll();
            // A node can be polled after it was already visited, so it is skipped here before its
            // path is recorded a second time.
            if(set.contains(current)){
                continue;
            }else {
                set.add(current);
            }

            // Extends the predecessor's full path by this node's name. The first level's last
            // holds only the entry name, so it yields "A->B".
            String currentPath = current.last + "->" + current.name;
            paths.add(currentPath);

            for(int i = 0 ; i < current.nextActivity.size(); i++){
                AppActivity temp = current.nextActivity.get(i);
                // Checking the queue as well stops a node that is already queued from having its
                // last overwritten by a later, longer path.
                if(set.contains(temp) || queue.contains(temp)){
                    continue;
                }else {
                    temp.last = currentPath;
                    queue.addLast(temp);
                }
            }
        }
    }

    /**
     * Returns a map from each reachable activity name to the ordered actions that lead there from
     * the entry activity. The entry itself gets no key.
     */
    public static Map<String, LinkedList<TestAction>> getShortestPath(ArrayList<AppActivity> activities, ArrayList<TestAction> testActions){
        AppActivity enter = activities.get(0);
        Set<AppActivity> set = new HashSet<AppActivity>();
        ArrayList<String> paths = new ArrayList<String>();
        LinkedList<AppActivity> queue = new LinkedList<AppActivity>();
        //初始化入队
        for(int i = 0 ; i < enter.nextActivity.size(); i++){
            AppActivity temp = enter.nextActivity.get(i);
            // First-level nodes get the bare entry name as last, which gives the paths their first
            // segment.
            temp.last = enter.name;
            queue.addLast(temp);
        }

        // The entry is marked visited so that transitions back to it never produce a path.
        set.add(enter);

        bfs(set, paths, queue);

        // If the entry has no outgoing edge, paths is empty and this get throws.
        String first = paths.get(0);
        TestAction firstAction = null;
        // Every edge came from some action with that before and after pair, so a matching action
        // exists. The first one in log order is used.
        for(int i = 0 ; i < testActions.size(); i++){
            if(testActions.get(i).activityBeforeAction.equals(first.split("->")[0])
                    && testActions.get(i).activityAfterAction.equals(first.split("->")[1])){
                firstAction = testActions.get(i);
                break;
            }
        }

        Map<String, LinkedList<TestAction>> map = new LinkedHashMap<String, LinkedList<TestAction>>();
        LinkedList<TestAction> linkedList = new LinkedList<TestAction>();
        linkedList.addLast(firstAction);
        map.put(first,linkedList);

        // A path's prefix always sits earlier in paths than the path itself, because BFS records a
        // node before it queues that node's neighbours. So the map.get below finds the prefix's
        // list.
        for(int i = 1; i < paths.size(); i++){
            String[] temp = paths.get(i).split("->");
            String last = "";
            if(temp.length == 2){
                TestAction testAction = null;
                for(int j = 0; j< testActions.size(); j++){
                    if(testActions.get(j).activityBeforeAction.equals(temp[0]) && testActions.get(j).activityAfterAction.equals(temp[1])){
                        testAction = testActions.get(j);
                        break;
                    }
                }
                LinkedList<TestAction> currentList = new LinkedList<TestAction>();
                currentList.addLast(testAction);
                map.put(paths.get(i),currentList);
            }else {
                // Rebuilds the prefix by dropping the last name. For example, "A->B->C" gives
                // "A->B". The new list is then that prefix's actions plus the first action from B
                // to C.
                for(int j = 0 ; j < temp.length - 2; j++){
                    last += temp[j] + "->";
                }
                last += temp[temp.length - 2];
                LinkedList<TestAction> lastList = map.get(last);
                LinkedList<TestAction> currentList = new LinkedList<TestAction>();
                // Copies the prefix list instead of sharing it, so appending here leaves the
                // shorter path's list unchanged. The TestAction objects themselves are still
                // shared.
                for(int j = 0; j < lastList.size(); j++){
                    currentList.addLast(lastList.get(j));
                }
                for(int j = 0; j< testActions.size(); j++){
                    if(testActions.get(j).activityBeforeAction.equals(temp[temp.length - 2])
                            && testActions.get(j).activityAfterAction.equals(temp[temp.length - 1])){
                        currentList.addLast(testActions.get(j));
                        break;
                    }
                }
                map.put(paths.get(i),currentList);
            }
        }

        //处理key值，登陆-> bug bug显示为key
        Set<String> keySet = map.keySet();
        // Keys are cut down to their final activity. For example, "A->B->C" becomes "C". The
        // result is a HashMap, which loses the BFS order, and main relies on that type when it
        // casts.
        Iterator<String> iterator = keySet.iterator();
        HashMap<String, LinkedList<TestAction>> result = new HashMap<String, LinkedList<TestAction>>();
        while(iterator.hasNext()){
            String temp = iterator.next();
            String[] array = temp.split("->");
            String newKey = array[array.length - 1];
            result.put(newKey, map.get(temp));
        }

        return result;
    }

    /**
     * Prints each element on its own line using its toString.
     */
    public static void outputArrayList(ArrayList arrayList){
        for(int i = 0 ; i < arrayList.size(); i++){
            System.out.println(arrayList.get(i));
        }
    }

    /**
     * For each key, prints a heading line and then each action through TestAction.toString.
     */
    public static void outputShortestPath(HashMap<String, LinkedList<TestAction>> shortestPath){
        Set<String> key = shortestPath.keySet();
        Iterator<String> iterator = key.iterator();
        while (iterator.hasNext()){
            String ac = iterator.next();
            LinkedList<TestAction> actions = shortestPath.get(ac);
            System.out.println("\u74ba\ue21a\u7dde\u951b\ufffd " + ac);
            for(int i = 0; i < actions.size(); i++){
                System.out.println(actions.get(i));
            }
        }
    }

    /**
     * Each array element is turned back into text and parsed as a BugDetail. Elements rejected by
     * bugFilter are dropped, and repeats are kept once in first-seen order. A repeat is decided by
     * BugDetail's equals and hashCode through the HashSet.
     */
    public static ArrayList<BugDetail> getBugDetail(String data){
        JSONArray jsonArray = JSONArray.parseArray(data);
        ArrayList<BugDetail> bugDetails = new ArrayList<BugDetail>();
        Set<BugDetail> set = new HashSet<BugDetail>();
        for(int i = 0; i < jsonArray.size(); i++){
            BugDetail temp = JSON.parseObject(jsonArray.get(i).toString(), BugDetail.class);
            if(!bugFilter(temp)){
                continue;
            }else {
                if(!set.contains(temp)){
                    bugDetails.add(temp);
                    set.add(temp);
                }
            }
        }
        return bugDetails;
    }

    /**
     * Returns false, meaning discard, when the content or component matches any of four fixed log
     * messages. Returns true otherwise.
     */
    public static boolean bugFilter(BugDetail bugDetail){
        if(bugDetail.bugInfo.content.contains("Error opening trace file: No such file or directory")
            || bugDetail.bugInfo.component.contains("QueryController")
            || bugDetail.bugInfo.content.contains("Skipping invisible child")
            || bugDetail.bugInfo.content.contains("Matched selector")){
            return false;
        }
        return true;
    }

    public static ArrayList<String> getScreenShots(String path) throws IOException {
        File file = new File(path);
        ArrayList<String> result = new ArrayList<String>();
        // A missing path also fails isDirectory and gets this exception.
        if(!file.isDirectory()){
            throw new IOException(path + "is not a Directory");
        }
        else {
            // Sorted by name, so names of one prefix ascend by timestamp as addScreenShot assumes.
            File[] files = file.listFiles();
            for(int i = 0 ; i < files.length; i++){
                result.add(files[i].getName());
            }
            Collections.sort(result);
        }
        return result;
    }

    /**
     * 将时间字符串转换为毫秒时间戳
     */
    public static String dateToStamp(String s,String format) throws ParseException {
        // Parses the text in the JVM's default time zone and returns epoch milliseconds as a
        // decimal string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Date date = simpleDateFormat.parse(s);
        return String.valueOf(date.getTime());
    }

    /**
     * For each action, scans the sorted names for the first screenshot whose timestamp is not
     * before the action's start. It stores that screenshot with its neighbours. For example, with
     * stamps 100, 200 and 300, an action at 150 gets [100, 200, 300] and an action at 50 gets
     * [100, 200]. An action later than every screenshot keeps a null screenShot.
     */
    public static void addScreenShot(ArrayList<TestAction> testActions, ArrayList<String> screenShots) throws ParseException {
        for(int i = 0; i < testActions.size(); i++){
            TestAction testAction = testActions.get(i);
            String time = dateToStamp(testAction.timeBeforeAction, "yyyy-MM-dd HH:mm:ss,SSS");
            for(int j = 0; j < screenShots.size(); ){
                // File names must have a numeric millisecond stamp between the first "_" and the
                // next ".", or parseLong throws.
                String temp = screenShots.get(j).split("_")[1].split("\\.")[0];
                if(Long.parseLong(time) - 0 >  Long.parseLong(temp)){
                    j++;
                }else {
                    testAction.screenShot = new ArrayList<String>();
                    if(j - 1 >= 0){
                        testAction.screenShot.add(screenShots.get(j - 1));
                    }
                    testAction.screenShot.add(screenShots.get(j));
                    if(j + 1 < screenShots.size()){
                        testAction.screenShot.add(screenShots.get(j + 1));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds one task per bug, in bug order. steps is taken from the path whose key contains the
     * bug's current activity as a substring. If several keys match, the last one in HashMap
     * iteration order wins. If none match, steps stays an empty list. The chosen list is shared
     * with the map and with any other task that picks the same key.
     */
    public static ArrayList<Task> getTasks(ArrayList<BugDetail> bugDetails, HashMap<String, LinkedList<TestAction>> shortestPath,
                                          boolean flag){
        ArrayList<Task> tasks = new ArrayList<Task>();
        for(int i = 0; i < bugDetails.size(); i++){
            Task task = new Task();
            BugDetail temp = bugDetails.get(i);
            task.currentActivity = temp.currentActivity;
            Set<String> set = shortestPath.keySet();
            Iterator<String> iterator = set.iterator();
            task.steps = new LinkedList<TestAction>();
            while (iterator.hasNext()){
                String activity = iterator.next();
                if(activity.contains(temp.currentActivity)){
                    task.steps = shortestPath.get(activity);
                }
            }
            task.bugContent = temp.bugInfo.content;
            task.bugScreenShot = temp.bugInfo.screenShot;
            task.deviceInfo = temp.deviceInfo;
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Parses each array element into an ExceptionDesc, keeping order and doing no filtering.
     */
    public static ArrayList<ExceptionDesc> getExceptionDesc(String data){
        JSONArray jsonArray = JSONArray.parseArray(data);
        ArrayList<ExceptionDesc> exceptionDescs = new ArrayList<ExceptionDesc>();
        for(int i = 0; i < jsonArray.size(); i++){
            ExceptionDesc exceptionDesc = JSON.parseObject(jsonArray.get(i).toString(), ExceptionDesc.class);
            exceptionDescs.add(exceptionDesc);
        }
        return exceptionDescs;
    }

    /**
     * Sets each task's bugDesc to the zh text of the last ExceptionDesc whose name occurs in the
     * bug content.
     */
    public static void addBugDesc(ArrayList<ExceptionDesc> exceptionDescs, ArrayList<Task> tasks){
        for(int i = 0; i < tasks.size(); i++){
            Task task = tasks.get(i);
            for(int j = 0; j < exceptionDescs.size(); j++){
                if(task.bugContent.contains(exceptionDescs.get(j).name)){
                    task.bugDesc = exceptionDescs.get(j).zh;
                }
            }
            // Falls back to a fixed text when no name matched, or when the match had a null or
            // empty zh.
            if(task.bugDesc == null || task.bugDesc.isEmpty()){
                task.bugDesc = "\u95c8\u6fe7ndroid\u7459\ufe40\u5f42\u9428\u52eb\u7d13\u752f\u9769\u7d1d\u9359\ue21d\u5158\u9422\u53d8\u7c2c\u7ed7\ue0ff\u7b01\u93c2\u7470\u7c31\u93b4\u682c\ufffd\u546d\u53fe\u7039\u51a8\u5e2b\u9365\u72c5\u7d1d\u7487\u7a27oogle\u93cc\u30e8\ue1d7\u9286\ufffd";
            }
        }
    }

    /**
     * FileWriter replaces any existing file and encodes with the platform default charset.
     */
    public static void writeData(String path, String data){
        File file = new File(path);
        // The writer is closed even when write fails, and a failed write ends the run with an error.
        try (Writer out = new FileWriter(file)){
            out.write(data);
        }catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Expects exactly one argument: the name of a run folder under ./tasks.
     */
    public static void main(String[] args) throws Exception {
        if(args.length != 1)
        {
            System.out.println("File path,Please!");
            return;
        }

        System.out.println("Argument is \u951b\ufffd" + args[0]);

        ArrayList<Task> result = new ArrayList<>();
        //全部bugs处理结果
        String fileTarget = "./tasks/" + args[0];
        //读取bug_detail
        File file = new File(fileTarget);
        // Each subdirectory of the run folder stands for one device. Its name is the key that bugs
        // are grouped under.
        File files[]=file.listFiles();
        HashMap<String,ArrayList<BugDetail>> map = new HashMap<>();
        for(int i = 0; i < files.length; i++){
            if(files[i].isDirectory()) {
                ArrayList<BugDetail> bugDetails = new ArrayList<>();
                map.put(files[i].getName(),bugDetails);
            }
        }

        ArrayList<BugDetail> bugDetails = getBugDetail(readTestData(fileTarget + "/bugList.json"));

        // Each bug's udid must match a device subdirectory, because its list is fetched from the
        // map built above and then appended to.
        for(int i = 0; i < bugDetails.size(); i++){
            String udid = bugDetails.get(i).deviceInfo.udid;
            ArrayList<BugDetail> temp = map.get(udid);
            temp.add(bugDetails.get(i));
        }

        Set<String> keys = map.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()){
            String device = iterator.next();
            ArrayList<BugDetail> deviceBugDetails = map.get(device);
            // Devices without bugs are skipped, so their logs and screenshots are never read.
            if(deviceBugDetails.size() < 1 ){
                continue;
            }
            String basePath = fileTarget + "/" + device + "/";
            //读取TestAction.log
            ArrayList<TestAction> testActions = getTestAction(readTestData(basePath + "TestAction.log"));
            //添加截图
            ArrayList<String> screenShots = getScreenShots(basePath + "ScreenShots");
            // Screenshots must be attached before getShortestPath, so that they travel with the
            // actions copied into each path.
            addScreenShot(testActions, screenShots);
            //测试后获得app所有activity的页面
            //最短路径获得
            ArrayList<AppActivity> activities = getAppActivity(testActions);
            HashMap<String, LinkedList<TestAction>> shortestPath = (HashMap<String, LinkedList<TestAction>>) getShortestPath(activities, testActions);
            ArrayList<Task> tasks = getTasks(deviceBugDetails, shortestPath, true);
            ArrayList<ExceptionDesc> exceptionDescs = getExceptionDesc(readTestData("./tasks/ExceptionType.json"));
            addBugDesc(exceptionDescs, tasks);
            for(int j = 0; j < tasks.size(); j++){
                result.add(tasks.get(j));
            }
        }

        // The tasks share TestAction objects through their paths. This feature writes each
        // occurrence in full rather than as a fastjson "$ref" reference.
        String s = JSON.toJSONString(result,SerializerFeature.DisableCircularReferenceDetect);
        Long timeStamp = System.currentTimeMillis();
        SimpleDateFormat sdf =new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        sdf.format(new Date(timeStamp));
        // The output name is fixed, so each run overwrites the previous bb2h.json in the run
        // folder.
        String filePath = fileTarget + "/bb2h.json";
        System.out.println("\u9422\u71b8\u579a\u9428\u52ec\u6783\u6d60\u60f0\u77fe\u5bf0\ufffd" + filePath);
        writeData(filePath, s);
    }
}
