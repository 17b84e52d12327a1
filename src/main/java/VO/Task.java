package VO;

import java.util.LinkedList;

public class Task {
    public String label;
    public String bugContent;           //bug content
    public String bugDesc;
    public String bugScreenShot;        //screenshot for this bug
    /**
     * Steps leading to the bug's activity, taken from the shortest-path map.
     */
    public LinkedList<TestAction> steps;
    public String currentActivity;

    public DeviceInfo deviceInfo;       //device info for bug
}
