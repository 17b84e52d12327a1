package VO;

public class BugInfo {
    public String content;
    public String component;
    public String screenShot;           //screenshot for this bug
}
