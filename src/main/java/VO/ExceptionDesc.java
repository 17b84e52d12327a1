package VO;

public class ExceptionDesc {
    public String name;                 //exception class name
    public String zh;                   //explanation in Chinese
}
