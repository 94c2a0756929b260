/*
 * Groups application details read at selection: the standard version, the protection and
 * asymmetric algorithm tags, and the applet, COS and developer strings.
 */
package cn.telvotec.defines;

/** eID应用信息（选择应用时的FCI） */
public class AppInfo {
    public AppStandardVer version;
    public ApaInfo apa;
    public AsymAlgTag asymAlg;
    public String appletVer;
    public String cosVer;
    public String developer;

    /** 版本复位为空（非2.0），其余字段清空 */
    public void reset() {
        // An empty version string makes isVer2_0() return false instead of leaving version null.
        version = new AppStandardVer("");
        apa = null;
        asymAlg = null;
        appletVer = null;
        cosVer = null;
        developer = null;
    }
}
