package VO;

import java.util.ArrayList;

public class AppActivity {
    public String name;
    public String last;                 //path to this activity, set by the shortest-path search
    public ArrayList<AppActivity> nextActivity = new ArrayList<AppActivity>();

    public AppActivity(String name){
        this.name = name;
    }

    //nodes are the same when their names are
    public boolean equals(Object o){
        return o instanceof AppActivity && name.equals(((AppActivity) o).name);
    }

    public int hashCode(){
        return name.hashCode();
    }
}
