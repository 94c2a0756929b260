/*
 * Splits a fixed-layout QR code string into fields and stores them in the caller's QRCode object.
 * It returns 0 on success or a nonzero code on failure, and qrc is written only after every check
 * passes.
 */
package cn.telvotec.util;

import cn.telvotec.defines.HmacOriginal;
import cn.telvotec.defines.HmacSignType;
import cn.telvotec.defines.QRCode;

public class AuthUtils {

    private AuthUtils() {}

    public static long parseQRCode(String qrCode, QRCode qrc) {
        // Null input returns 3759407109. A length other than 72 or 88 returns 3759407110 before
        // any substring is taken.
        if (qrCode == null || qrc == null) return 3759407109L;
        if (qrCode.length() != 88 && qrCode.length() != 72)
            return 3759407110L;

        // 分割二维码: SCOPE(1) APPID(2) USERNAME(12) SNOUT(14) SNIN(5) verCode(5) 算法标识(1) HMAC(28/44) MAC(4)
        String scope = qrCode.substring(0, 1);
        String appid = qrCode.substring(1, 3);
        String username = qrCode.substring(3, 15);
        String snout = qrCode.substring(15, 29);
        String snin = qrCode.substring(29, 34);
        String verCode = qrCode.substring(34, 39);
        String signType = qrCode.substring(39, 40);
        String HMAC;
        String MAC;

        // 分割 HMAC 和 MAC
        if (signType.equals(HmacSignType.TEID_ALG_SHA1.getValue()) && qrCode.length() == 72) {
            HMAC = qrCode.substring(40, 40 + 28);
            MAC = qrCode.substring(68, 72);
        } else if ((signType.equals(HmacSignType.TEID_ALG_SHA256.getValue())
                || (signType.equals(HmacSignType.TEID_ALG_SM3.getValue())))
                && qrCode.length() == 88) {
            HMAC = qrCode.substring(40, 40 + 44);
            MAC = qrCode.substring(84, 88);
        } else {
            return 3759407109L;
        }

        qrc.signType = signType;
        qrc.original = new HmacOriginal(scope, appid, username, snout, snin, verCode);
        qrc.HMAC = HMAC;
        qrc.MAC = MAC;

        return 0L;
    }

}
