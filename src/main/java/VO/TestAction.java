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
        // Reads screenshot indexes 0 to 2, so the list must hold three entries.
        return "message: "+ message + "\ndesc " +desc +"\nscreenShot: \n" + screenShot.get(0)+ "\n"
                + screenShot.get(1) + "\n" + screenShot.get(2);
    }
}
