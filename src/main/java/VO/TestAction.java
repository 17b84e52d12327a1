package VO;

import java.util.ArrayList;

public class TestAction {
    public String timeBeforeAction;
    public String timeAfterAction;
    public String type;
    public String message;
    public String activityBeforeAction;
    public String activityAfterAction;
    public String desc;                 //描述文本
    public ArrayList<String> screenShot; // action前后的截图
    public String toString(){
        // Prints the screenshots the action holds, one to three, one a line.
        return "message: "+ message + "\ndesc " +desc +"\nscreenShot: \n" + String.join("\n", screenShot);
    }
}
