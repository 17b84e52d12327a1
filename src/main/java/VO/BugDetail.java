/*
 * Holds one reported bug with its device and current activity; equals and hashCode use the same
 * four fields, so a repeated report collapses in hash-based collections.
 */
package VO;

import java.util.Objects;

public class BugDetail {
    public BugInfo bugInfo;
    public DeviceInfo deviceInfo;
    public String currentActivity;

    //a repeat of a bug has its own screenshot, so that is not compared
    public boolean equals(Object o){
        if(!(o instanceof BugDetail)){
            return false;
        }
        BugDetail other = (BugDetail) o;
        // Expects this object's bugInfo, deviceInfo, content, component, activity and udid to be
        // set; the screenshot is left out of the comparison.
        return bugInfo.content.equals(other.bugInfo.content)
                && bugInfo.component.equals(other.bugInfo.component)
                && currentActivity.equals(other.currentActivity)
                && deviceInfo.udid.equals(other.deviceInfo.udid);
    }

    public int hashCode(){
        return Objects.hash(bugInfo.content, bugInfo.component, currentActivity, deviceInfo.udid);
    }
}
