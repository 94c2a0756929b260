/*
 * Holds the card capability fields: algorithm item counts, issuer and carrier byte arrays, and
 * version and state shorts. reset() zeroes every numeric field and clears both arrays.
 */
package cn.telvotec.defines;

import java.util.Arrays;

/** 应用能力信息（能力文件4000） */
public class AbilityInfo {
    public int symmetricItems;
    public int asymmetricItems;
    public int hashItems;
    public byte[] issuerOrg = new byte[2];
    public byte[] idCarrier = new byte[8];
    public short shDllVer;
    public short shCosVer;
    public short shChipVer;
    public short shJavaVer;
    public short shOfflineFlag;
    public short shFileSystemVer;
    public short shUserAsymAlgType;
    public short shState;

    public void reset() {
        symmetricItems = asymmetricItems = hashItems = 0;
        // The arrays are filled rather than replaced, so callers holding a reference to them see
        // the cleared bytes and the lengths stay 2 and 8.
        Arrays.fill(issuerOrg, (byte) 0);
        Arrays.fill(idCarrier, (byte) 0);
        shDllVer = shCosVer = shChipVer = shJavaVer = shOfflineFlag = shFileSystemVer = shUserAsymAlgType = shState = 0;
    }
}
