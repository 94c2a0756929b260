package cn.telvotec.defines;

/** eID应用信息（选择应用时的FCI） */
public class AppInfo {
    public AppStandardVer version;
    public ApaInfo apa;
    public AsymAlgTag asymAlg;
    public String appletVer;
    public String cosVer;
    public String developer;

    public void reset() {
        version = null;
        apa = null;
        asymAlg = null;
        appletVer = null;
        cosVer = null;
        developer = null;
    }
}
