/*
 * Drives one eID card application through a driver object and the card reader it supplies, turning
 * every argument check and card error into a long status where 0 means success. checkAppValid or
 * resetCard has to run before the key operations, because together they load the ability info,
 * pick a command set from the file-system version and read the key container count, and
 * readContainers needs all three. rsaEncrypt, rsaDecrypt, getPublicKey and readTlv each rebuild a
 * ChannelState from three cached container files, find a slot by its 40-byte name, and hand that
 * slot's file IDs and algorithm to the driver; the two RSA methods add or strip PKCS#1 padding
 * when the input length calls for it. openApp empties the caches, and closeApp resets the validity
 * flags and appInfo and, once the device closes, the ability and command-set state. PIN, hash,
 * random and raw APDU calls mostly pass straight to the driver or reader after their argument
 * checks.
 */
package cn.telvotec.apdu;

import cn.telvotec.secure.base.EidAppBase;
import cn.telvotec.apdu.types.ByteOrder;
import cn.telvotec.apdu.types.CryptoInfo;
import cn.telvotec.apdu.types.FileInfo;
import cn.telvotec.apdu.types.FileSystemVer;
import cn.telvotec.apdu.types.CipherAlg;
import cn.telvotec.apdu.types.KeyUsage;
import cn.telvotec.apdu.types.PaddingType;
import cn.telvotec.apdu.types.PinRef;
import cn.telvotec.apdu.util.ApduBuilder;
import cn.telvotec.apdu.util.ApduUtil;
import cn.telvotec.apdu.util.key.KeyHandle;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ApaInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.AppStandardVer;
import cn.telvotec.defines.AsymAlgTag;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ErrorCode;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.IntResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.reader.CardReader;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance wraps one driver and the reader taken from it; the public methods report failures
 * as return codes, not exceptions, so callers must test each result against 0.
 */
public final class EidCardSession {
    
    /**
     * Taken from the driver once in the constructor; checkReader guards every method that talks to
     * the reader directly.
     */
    protected  CardReader reader = null;
    /**
     * checkDriver returns 3759210499 when this is null, the same code checkReader uses for a
     * missing reader.
     */
    private EidAppBase driver = null;
    /**
     * Filled only by loadAbilityInfo and read by getAbilityInfo and selectFileSystem; it stays
     * null until checkAppValid or resetCard succeeds, and closeApp nulls it again after the device
     * closes.
     */
    private AbilityInfo abilityInfo = null;
    /**
     * Set from the select response in openApp or read from the driver in checkAppValid; getRandom
     * refuses to run while it is null, and closeApp nulls it.
     */
    private AppInfo appInfo = null;
    /**
     * Chosen by selectFileSystem and also holds the container count and container file codes;
     * until it is set, loadKeyCount and readContainers fail with 3759210533 through
     * checkFileSystem.
     */
    private CommandSet fileSystem = null;
    /** 应用是否有效 */
    private boolean appValid = false;
    /** 应用是否已校验 */
    private boolean appChecked = false;
    /** 本次会话的密钥句柄列表*/
    private ArrayList<KeyHandle> sessionKeys= new ArrayList<KeyHandle>();
    /** 密钥容器相关文件的缓存 */
    private ArrayList<Byte> fileCache1 = new ArrayList<Byte>();
    /**
     * Holds the container map file; readContainers combines its first two bytes into the
     * slot-presence flags.
     */
    private ArrayList<Byte> fileCache2 = new ArrayList<Byte>();
    /**
     * Holds the container data file, read as containerCount records of 60 bytes each.
     */
    private ArrayList<Byte> fileCache3 = new ArrayList<Byte>();
    
    
    /**
     * driver must not be null, because getReader is called on it here and a null driver throws
     * before any status can be returned.
     */
    public EidCardSession(EidAppBase driver) {
        this.driver     = driver;
        this.reader     = driver.getReader();
    }
    
    /**
     * The device is opened only when getDeviceState reports nonzero, and only then is the select
     * response parsed into appInfo. Every path that reaches the end empties the three container
     * caches, so the next key operation reads the container files from the card again.
     */
    public final long openApp(){
        long lRtn = 0;
        lRtn = checkReader();
        if (0 != lRtn) {
            return lRtn;
        }
        // A device state of 0 skips opening and parsing, which leaves appInfo as it was, possibly
        // still null.
        if (0 != reader.getDeviceState()) {
            lRtn = reader.openDevice();
            if (0 != lRtn) {
                return lRtn;
            }
             //获取选择应用的响应
            byte[] responseCapdu = reader.getSelectResponse();
            // With no select response, appInfo stays unset here and getRandom keeps failing until
            // checkAppValid reads it from the driver.
            if (responseCapdu != null){
                // An existing AppInfo object is reused and parsed in place, so anyone holding a
                // reference to it sees the new values.
                if (this.appInfo == null) {
                    this.appInfo = new AppInfo();
                }
                lRtn = EidAppBase.parseAppInfo(responseCapdu, this.appInfo);
                if(0 != lRtn){
                    return lRtn;
                }
            }
        }
        // Clearing here is what forces readContainers to fetch again; nothing else in this class
        // empties these lists.
        if (fileCache1 != null && fileCache1.size() > 0){
            fileCache1.clear();
        }
        if (fileCache2 != null && fileCache2.size() > 0){
            fileCache2.clear();
        }
        if (fileCache3 != null && fileCache3.size() > 0){
            fileCache3.clear();
        }
        return 0;
    }
    
    /**
     * 读取能力信息
     * @param abilityInfo 能力信息
     * @return 返回码
     */
    public final long getAbilityInfo(AbilityInfo abilityInfo) {
        long lRtn = 0;
        lRtn = checkReader();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(abilityInfo);
        if (0 != lRtn) {
            return lRtn;
        }
        // The cached ability info exists only after checkAppValid or resetCard has run
        // loadAbilityInfo; until then this returns 3759210531.
        lRtn = (null == this.abilityInfo) ? 3759210531L 
                : 0;
        if (0 != lRtn) {
            return lRtn;
        }
        // The caller's issuerOrg and idCarrier arrays receive the bytes through arraycopy, so
        // after reset they must be at least as long as the cached arrays, or arraycopy throws.
        abilityInfo.reset();
        abilityInfo.symmetricItems   = this.abilityInfo.symmetricItems;
        abilityInfo.asymmetricItems  = this.abilityInfo.asymmetricItems;
        abilityInfo.hashItems        = this.abilityInfo.hashItems;
        System.arraycopy(this.abilityInfo.issuerOrg, 0, 
                abilityInfo.issuerOrg, 0, 
                this.abilityInfo.issuerOrg.length);
        System.arraycopy(this.abilityInfo.idCarrier, 0, 
                abilityInfo.idCarrier, 0, 
                this.abilityInfo.idCarrier.length);
        abilityInfo.shDllVer           = this.abilityInfo.shDllVer;
        abilityInfo.shCosVer           = this.abilityInfo.shCosVer;
        abilityInfo.shChipVer          = this.abilityInfo.shChipVer;
        abilityInfo.shJavaVer          = this.abilityInfo.shJavaVer;
        abilityInfo.shOfflineFlag      = this.abilityInfo.shOfflineFlag;
        abilityInfo.shFileSystemVer    = this.abilityInfo.shFileSystemVer;
        abilityInfo.shUserAsymAlgType  = this.abilityInfo.shUserAsymAlgType;
        abilityInfo.shState            = this.abilityInfo.shState;
        return 0;
    }
    
    /**
     * 获取应用信息
     *
     * @param appInfo 应用信息
     * @return 返回码 
     */
    public final long getAppInfo(AppInfo appInfo) {
        long lRtn = 0;
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(appInfo);
        if (0 != lRtn) {
            return lRtn;
        }
        if (null != this.appInfo) {
            // Fields are copied only for version 2.0; for other versions the caller's object is
            // left reset, as parseAppInfo leaves the cached one.
            appInfo.reset();
            if (this.appInfo.version.isVer2_0()) {
                // New version, APA and algorithm objects are built from the cached values, so the
                // caller gets its own objects for these three fields instead of references to the
                // cached ones.
                appInfo.version     = new AppStandardVer
                                                    (this.appInfo.version.toString());
                appInfo.apa         = new ApaInfo(this.appInfo.apa.getValue());
                appInfo.asymAlg     = new AsymAlgTag(this.appInfo.asymAlg.getValue());
                appInfo.appletVer    = this.appInfo.appletVer;
                appInfo.cosVer       = this.appInfo.cosVer;
                appInfo.developer    = this.appInfo.developer;
            }
            return 0;
        }
        // With nothing cached, the driver fills the caller's object directly, and the result is
        // not kept in this session.
        return driver.readAppInfo(appInfo);
    }
    
    /**
     * 应用有效性校验
     *
     * @param ispass 是否通过：true：通过； false：未通过
     * @return 返回码
     */
    public final long checkAppValid(BoolResult ispass) {
        long lRtn = 0;
        lRtn = checkReader();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(ispass);
        if (0 != lRtn) {
            return lRtn;
        }
        // The verdict is remembered until closeApp clears appChecked, so repeated calls cost no
        // card traffic.
        if (this.appChecked) {
            ispass.result = this.appValid;
            return 0;
        }
        ispass.result = false;
        this.appValid = false;
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        // The do/while(false) lets each step break out to the shared error return below; the order
        // of the steps matters, because selectFileSystem reads shFileSystemVer from the ability
        // info that loadAbilityInfo sets, and loadKeyCount needs the command set that
        // selectFileSystem picks.
        do {
            lRtn = driver.setStrictMode(false);
            if (0 != lRtn) {// 取消或中断时返回错误码，其他错误视为应用无效
                // Low code 1 or 34, or a code of the user layer (0xE015xxxx), means cancelled or
                // interrupted and is returned to the caller; any other failure records the app as
                // invalid and returns success with ispass false.
                if ((1 == (lRtn & 0xFFFF)) 
                        || (34 == (lRtn & 0xFFFF)) 
                        || (ErrorCode.ERR_BASE_USER == 
                            (lRtn & ~0xFFFFL))) {
                    break;
                } else {
                    ispass.result = false;
                    this.appValid = false;
                    this.appChecked = true;
                    return 0;
                }
            }
            
            lRtn = loadAbilityInfo();
            if (0 != lRtn) {
                break;
            }
            
            lRtn = selectFileSystem();
            if (0 != lRtn) {
                break;
            }
            
            lRtn = loadKeyCount();
            if (0 != lRtn) {
                break;
            }
            
            lRtn = checkDriver();
            if (0 != lRtn) {
                break;
            }
            
            if (null == this.appInfo) {
                this.appInfo = new AppInfo();
                lRtn = driver.readAppInfo(this.appInfo);
                if (0 != lRtn) {
                    break;
                }
            }
            // The app info, whether cached from openApp or just read, is handed to the driver
            // before the app is marked valid.
            driver.setAppInfo(this.appInfo);
        } while (false);
            
        // A failure in any step after setStrictMode returns its code without setting appChecked,
        // so the next call runs the whole check again.
        if (0 != lRtn) {
            return lRtn;
        }
        ispass.result = true;
        this.appValid   = true;
        this.appChecked = true;
        return lRtn;
    }
    
    /**
     * 开始 Hash
     *
     * @param digestAlg 杂凑算法标识见HashAlg定义
     * @param flag      标志
     * @return 返回码
     */
    public final long startHash(HashAlg digestAlg, int flag) {
        long lRtn = 0;
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(digestAlg);
        if (0 != lRtn) {
            return lRtn;
        }

        // setStrictMode(false) comes before the algorithm is set here, as it does before most card
        // work in this class.
        lRtn = driver.setStrictMode(false);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = driver.setHashAlg(digestAlg, flag);
        if (0 != lRtn) {
            return lRtn;
        }
        return 0;
    }
    
    
    /**
     * 分组Hash
     *
     * @param digestAlg 杂凑算法标识;见HashAlg定义
     * @param data 要分组 Hash 的数据
     * @return 返回码
     */
    public final long hashData(HashAlg digestAlg, byte[] data) {
        long lRtn = 0;
        lRtn = checkNotNull(digestAlg);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(data);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        // The block goes to the driver as given; this method does no splitting or length checking
        // of its own.
        lRtn = this.driver.hashData(digestAlg, data);
        if (0 != lRtn) {
            return lRtn;
        }
        return 0;
    }
    
    /**
     * 结束Hash并获取Hash结果
     *
     * @param digestAlg 杂凑算法标识
     * @param data      最后一组Hash数据
     * @param digest    返回Hash结果
     * @return 返回码
     */
    public final long hashDataOut(HashAlg digestAlg, byte[] data, 
            ByteResult digest){
        long lRtn = 0;
        lRtn = checkNotNull(digestAlg);
        if (0 != lRtn) {
            return lRtn;
        }
        
        lRtn = checkNotNull(data);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(digest);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        // The driver writes the final digest into the caller's ByteResult; data is required
        // non-null even when it is the last, possibly empty, block.
        lRtn = this.driver.hashDataInto(digestAlg, data, digest);
        if (0 != lRtn) {
            return lRtn;
        }
        return 0;
    }
    
    public final long closeApp() {
        // The validity flags and appInfo are reset before any check, so even when the reader is
        // missing, the next checkAppValid starts from scratch.
        appValid = false;
        appChecked = false;
        appInfo = null;

        long lRtn = 0;
        lRtn = checkReader();
        if (0 != lRtn) {
            return lRtn;
        }
        if (this.sessionKeys.size() > 0 ){
            if (0 == this.reader.openDevice()){
                // 循环5次
                for(int i =0; i< 5; i++){
                    KeyHandle hKey = this.sessionKeys.get(0);
                    IntResult keyResult = new IntResult();
                    // 句柄校验固定返回错误码，删除操作不会执行
                    if (checkDriver() == 0 && driver.setStrictMode(false) == 0
                            && 3759210506L == 0) {
                        keyResult.result = 0;
                        ArrayList<Byte> keyData = new ArrayList<Byte>();
                        if (driver.importSymmetricKey(keyData, CipherAlg.TEID_ALG_0XFF, 0,
                                ByteOrder.TEID_LITTLE_ORDER, keyResult,
                                FileInfo.TEID_ALG_RSA1024) == 0) {
                            this.sessionKeys.remove(hKey);
                        }
                    }
                }
            }
        }

        // The device is closed whether or not session keys remain; the command set and ability
        // info are dropped only when closeDevice succeeds, while the container caches are left for
        // openApp to clear.
        lRtn = this.reader.closeDevice();
        if (0 != lRtn) {
            return lRtn;
        }
        this.fileSystem     = null;
        this.abilityInfo    = null;
        return 0;
    }
    
   /**
    * 复位EID卡
    *
    * @return 返回码
    */
    public final long resetCard() {
        long lRtn = 0;
        lRtn = checkReader();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        do {
            lRtn = driver.setStrictMode(false);
            if (0 != lRtn) {
                break;
            }

            // loadAbilityInfo keeps an ability info that is already cached, so only a failed read
            // changes the cached state here, by clearing it.
            lRtn = loadAbilityInfo();
            if (0 != lRtn) {
                break;
            }
            lRtn = selectFileSystem();
            if (0 != lRtn) {
                break;
            }

            // 重新获取密钥容器个数
            lRtn = loadKeyCount();
            if (0 != lRtn) {
                break;
            }
            
            // 复位
            lRtn = reader.reset();
            if (0 != lRtn) {
                break;
            }
        } while (false);
        if (0 != lRtn) {
            return lRtn;
        }
        return 0;
    }
    
    /**
     * 锁定卡片
     *
     * @return 返回码
     */
    public final long lockCard() {
        long lRtn = 0;
        lRtn = this.checkReader();
        if (0 != lRtn) {
            return lRtn;
        }
        // Only the reader is needed; lock and unlock do not touch the driver or any app state.
        lRtn = reader.lock();
        if (0 != lRtn) {
            return lRtn;
        }
        return 0;
    }
    
    /**
     * 解锁卡片
     *
     * @return 返回码
     */
    public final long unlockCard() {
        long lRtn = 0;
        lRtn = checkReader();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = reader.unlock();
        if (0 != lRtn) {
            return lRtn;
        }
        return 0;
    }
    
    /**
     * 发送APDU指令
     *
     * @param commandApdu APDU指令; 非空
     * @param commandData 存放外部命令中的数据部分:非定长
     * @param responseData rapdu返回的所有数据：非定长
     * @return 返回码
     */
    public final long sendApdu(byte[] commandApdu, ByteResult commandData, 
            ByteResult responseData) {
        long lRtn = 0;
        lRtn = checkReader();
        if (0 != lRtn) {
            return lRtn;
        }
        // An empty command is treated like a null argument and returns 3759210501.
        if (null == commandApdu || commandApdu.length == 0) {
            return 3759210501L;
        }
        // The command is copied into a builder sized exactly to it, and its bytes are what reach
        // the reader.
        ApduBuilder capdu = new ApduBuilder(commandApdu.length);
        capdu.append(commandApdu);
        lRtn = reader.sendApdu(capdu.getBytes(), commandData, responseData);
        if (0 != lRtn) {
            return lRtn;
        }
        // Any status word other than 9000 is folded into the low half of an error code; for
        // example, a status of 6A82 returns 0xE0106A82.
        int sw = ApduUtil.getStatusWord(responseData.data);
        if(sw != 0x9000){
            return 0xE0100000L | sw;
        }
        return lRtn;
    }
    /**
     * RSA 密钥加密算法
     *
     * @param hKey      密钥;可无
     * @param padded    是否进行pkcs#1填充
     * @param keyUsage  密钥用法见KeyUsage定义
     * @param clearText 待加密明文数据
     * @param cipherText 加密后的数据
     * @return 返回码
     */
    public final long rsaEncrypt(byte[] hKey, boolean padded, KeyUsage keyUsage, 
            ArrayList<Byte> clearText, ArrayList<Byte> cipherText) {
        ChannelState chanState = new ChannelState();
        // With a null handle the file ID becomes 0 and the algorithm stays RSA1024; with a handle,
        // the slot's exchange or signing entries replace both.
        short   keyFid  = (short)0xFFFF;
        FileInfo rsaAlg = FileInfo.TEID_ALG_RSA1024;

        ArrayList<Byte> clearWithPadding = new ArrayList<Byte>();
        ArrayList<Byte> temp = new ArrayList<Byte>();
        ArrayList<Byte> temp1 = new ArrayList<Byte>();
        ArrayList<Byte> temp2 = new ArrayList<Byte>();
        long lRtn = 0;

        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = driver.setStrictMode(false);
        if (0 != lRtn) {
            return lRtn;
        }

        lRtn = checkNotNull(clearText);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(cipherText);
        if (0 != lRtn) {
            return lRtn;
        }
        
        lRtn = readContainers(chanState);
        if (0 != lRtn) {
            return lRtn;
        }
        
        // 若无句柄，密钥文件ID为0
        if (null == hKey) {
            keyFid = 0;
        } else {
            lRtn = checkLength(hKey.length);
            if (0 != lRtn) {
                return lRtn;
            }
            
            // findKeyIndex returns -1 when no slot name matches, and checkNotFailed turns that
            // into 3759210515.
            long keyId = findKeyIndex(hKey, chanState);
            lRtn = checkNotFailed(keyId);
            if (0 != lRtn) {
                return lRtn;
            }
            
            lRtn = validateKeyUsage(keyUsage);
            if (0 != lRtn) {
                return lRtn;
            }
            
            lRtn = checkAlgUsage(rsaAlg, keyUsage);
            if (0 != lRtn) {
                return lRtn;
            }
            
            // 获取文件ID
            if (keyUsage == KeyUsage.TEID_KEY_EXCHANGE) {
                // Exchange keys use keyExPublicKeyId as the file ID and signing keys signPublicKeyId;
                // keys of other usages keep the ID 0xFFFF.
                keyFid  = chanState.slots[(int) keyId].keyExPublicKeyId;
                rsaAlg      = chanState.slots[(int) keyId].keyExAlg;
            } else if (keyUsage == KeyUsage.TEID_SIGN) {
                keyFid  = chanState.slots[(int) keyId].signPublicKeyId;
                rsaAlg      = chanState.slots[(int) keyId].signAlg;
            }
        }

        // 密钥算法模式判断
        if (rsaAlg == null) {
            // A slot whose algorithm byte was not one of the codes readContainers knows leaves the
            // algorithm null, reported here as 3759210513.
            return 3759210513L;
        }
        clearWithPadding.addAll(clearText);
        
        // The key length in bytes drives the padding choice; for example, RSA2048 gives 256.
        int len = keyLengthOf(rsaAlg);
        byte[] tempArray = null;
        // Type 2 padding is added only when padding is asked for and the clear text is shorter
        // than the key. For a 128-byte key, 100 bytes of clear text become a full 128-byte block,
        // but 120 bytes are refused by addPkcs1Padding with 3759210548 because they exceed 128 -
        // 11 = 117.
        if ((rsaAlg == FileInfo.TEID_ALG_RSA1024 
                || rsaAlg == FileInfo.TEID_ALG_RSA1280 
                || rsaAlg == FileInfo.TEID_ALG_RSA2048)
                && padded && (clearText.size() < len)) {
            lRtn = addPkcs1Padding(ApduUtil.toByteArray(clearText), len, 
                    PaddingType.TEID_PADDING_TYPE_2, temp1);
            if (0 != lRtn) {
                return lRtn;
            }
            tempArray = ApduUtil.toByteArray(temp1);
        } else {
            tempArray = ApduUtil.toByteArray(clearText);
        }
        // Encryption is done through the driver's asymmetricVerify with the public key file ID;
        // the result is collected in temp.
        lRtn = driver.asymmetricVerify(rsaAlg, keyFid, ApduUtil.toByteList(tempArray), 
                temp);
        if (0 != lRtn) {
            return lRtn;
        }

        // When padding is off and the input already fills the key length, the card's output is
        // expected to carry type 1 padding, which is stripped. A strip failure is reported as
        // 3759210504, not as the code stripPkcs1Padding returned.
        if ((rsaAlg == FileInfo.TEID_ALG_RSA1024 
                || rsaAlg == FileInfo.TEID_ALG_RSA1280 
                || rsaAlg == FileInfo.TEID_ALG_RSA2048) && (!padded) 
                    && (clearText.size() == len)) {
            lRtn = stripPkcs1Padding(ApduUtil.toByteArray(temp), 
                    PaddingType.TEID_PADDING_TYPE_1, temp2);
            if (0 != lRtn) {
                return 3759210504L;
            }
            tempArray = ApduUtil.toByteArray(temp2);
        } else {
            tempArray = ApduUtil.toByteArray(temp);
        }

        // The result is appended, so anything already in cipherText stays in front of it.
        for (int i = 0; i < tempArray.length; i++) {
            cipherText.add(tempArray[i]);
        }
        return 0;
    }
    
    
    /**
     * 添加pkcs#1填充
     *
     * @param inData        待填充的数据(字节)
     * @param keyLenBytes   密钥的长度(字节)
     * @param paddingType   填充类型：方式1或方式2
     * @param outData       填充结果（字节）
     * @return 返回码
     */
    private static long addPkcs1Padding(byte[] inData, int keyLenBytes, 
            PaddingType paddingType, ArrayList<Byte> outData)
    {
        /*
         * 填充规则为: | 00 | {01/02} | ...FF... | 00 | D |
         */
        byte[] temp = new byte[keyLenBytes];
        // 检查参数合法性
        if (paddingType != PaddingType.TEID_PADDING_TYPE_1 
                && paddingType != PaddingType.TEID_PADDING_TYPE_2) {
            // Only types 1 and 2 are accepted; any other type returns 3759210547, while null or
            // oversized data returns 3759210548.
            return 3759210547L;
        } else if (inData == null) {
            return 3759210548L;
        } else if (inData.length > keyLenBytes - 11) {
            return 3759210548L;
        }

        // 先将temp全部置0
        Arrays.fill(temp, (byte) 0);
        // The filler length is the key length less the data and the three marker bytes; for a
        // 128-byte key and 20 bytes of data, that gives 105 filler bytes. The limit of
        // keyLenBytes - 11 keeps the filler at 8 bytes or more.
        int pslen = keyLenBytes - inData.length - 3;
        // 开始添加填充数据
        ArrayList<Byte> temp0 = new ArrayList<Byte>();
        SecureRandom random = new SecureRandom();
        // For type 2, nextInt(255) yields 0 to 254, so adding 1 gives 1 to 255; the filler never
        // contains the 0x00 that stripPkcs1Padding would take as the end of the padding.
        for (int i = 0; i < pslen; i++) {
            // Type 1 gets 0xFF filler, type 2 random nonzero bytes.
            temp0.add(paddingType == PaddingType.TEID_PADDING_TYPE_1
                    ? (byte) 0xFF : (byte) (random.nextInt(255) + 1));
        }
        // 添加00H
        outData.add((byte) 0);
        // 添加01H或02H
        if (paddingType == PaddingType.TEID_PADDING_TYPE_1) {
            outData.add((byte) 1);
        } else {
            outData.add((byte) 2);
        }
        // 添加填充数据部分
        outData.addAll(temp0);
        // 最终添加数据00H
        outData.add((byte) 0);

        // 添加分组数据
        outData.addAll(ApduUtil.toByteList(inData));
        // The result is appended to outData, so outData must start empty to hold exactly
        // keyLenBytes bytes.
        return 0;
    }
    
    
    /**
     * 脱离pkcs#1填充
     *
     * @param inData      待脱离填充的数据(字节)
     * @param paddingType 填充类型：方式1或方式2
     * @param outData     脱离填充后得到的数据（字节）
     * @return 返回码
     */
    private static long stripPkcs1Padding(byte[] inData, 
            PaddingType paddingType, ArrayList<Byte> outData) {
        /*
         * 填充规则为: | 00 | {01/02} | ...FF... | 00 | D |
         */
        // 检查参数合法性

        if (paddingType != PaddingType.TEID_PADDING_TYPE_1 
                && paddingType != PaddingType.TEID_PADDING_TYPE_2) {
            return 3759210547L;
        } else if (inData == null) {
            return 3759210548L;
        }
        // 去PKCS1数据填充
        if (inData[0] != 0) {
            return 3759210549L;
        } else if (paddingType == PaddingType.TEID_PADDING_TYPE_1 
                && inData[1] != 1) {
            return 3759210549L;
        } else if (paddingType == PaddingType.TEID_PADDING_TYPE_2 
                && inData[1] != 2) {
            return 3759210549L;
        }
        // 继续找到0
        int index = 2;
        // The scan starts after the header and stops at the first zero. For 00 01 FF FF 00 AB CD,
        // the index stops at 4 and the output is AB CD.
        while (index < inData.length) {
            if (inData[index] == 0) {
                break;
            }
            ++index;
        }
        if (index == inData.length) {
            // With no zero separator at all, this returns 53 rather than one of the 0xE0-style
            // codes used elsewhere in this class.
            return 53L;
        }
        // 去分组数据
        for (int i = index + 1; i < inData.length; i++) {
            outData.add(inData[i]);
        }
        return 0;
    }
    
    /**
     * RSA 密钥解密算法
     *
     * @param hKey       密钥
     * @param padded     是否进行pkcs#1填充
     * @param keyUsage   密钥用法见KeyUsage定义
     * @param cipherText 待解密数据
     * @param clearText  存放解密后的数据
     * @return 返回码
     */
    public final long rsaDecrypt(byte[] hKey, boolean padded, KeyUsage keyUsage, 
            ArrayList<Byte> cipherText, ArrayList<Byte> clearText) {
        FileInfo rsaAlg = FileInfo.TEID_ALG_RSA1024;
        // The file ID starts at 0, and the algorithm at RSA1024, and only the exchange or signing
        // branch below replaces them; validateKeyUsage has already limited the usage to those two.
        short   keyFid       = 0;
        ChannelState chanState = new ChannelState();
        ArrayList<Byte> temp1 = new ArrayList<Byte>();
        ArrayList<Byte> temp2 = new ArrayList<Byte>();
        long lRtn = 0;
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = driver.setStrictMode(false);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(cipherText);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(clearText);
        if (0 != lRtn) {
            return lRtn;
        }
        // Unlike rsaEncrypt, a null handle is not allowed here.
        lRtn = checkNotNull(hKey);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkLength(hKey.length);
        if (0 != lRtn) {
            return lRtn;
        }
        // The usage is checked before the containers are read, so a bad usage costs no card reads.
        lRtn = validateKeyUsage(keyUsage);
        if (0 != lRtn) {
            return lRtn;
        }
        
        // 读取密钥容器信息
        lRtn = readContainers(chanState);
        if (0 != lRtn) {
            return lRtn;
        }
        
        long keyIndex = findKeyIndex(hKey, chanState);
        lRtn = checkNotFailed(keyIndex);
        if (0 != lRtn) {
            return lRtn;
        }
        
        //获取文件ID
        int keyId = (int) keyIndex;
        if (keyUsage == KeyUsage.TEID_KEY_EXCHANGE) {
            // Decryption takes the private key's file ID, not the public key's that rsaEncrypt and
            // getPublicKey use.
            keyFid      = chanState.slots[keyId].keyExPrivateKeyId;
            rsaAlg          = chanState.slots[keyId].keyExAlg;
        } else if (keyUsage == KeyUsage.TEID_SIGN) {
            keyFid      = chanState.slots[keyId].signPrivateKeyId;
            rsaAlg          = chanState.slots[keyId].signAlg;
        }
        
        // 密钥算法模式判断
        if (rsaAlg == null) {
            return 3759210513L;
        }
        
        // 判断算法模式
        lRtn = checkAlgUsage(rsaAlg, keyUsage);
        if (0 != lRtn) {
            return lRtn;
        }
        
        int len = keyLengthOf(rsaAlg);
        byte[] tempArray = null;
        // Padded decryption of short input adds type 1 padding, the mirror of rsaEncrypt, which
        // adds type 2.
        if ((rsaAlg == FileInfo.TEID_ALG_RSA1024 
                || rsaAlg == FileInfo.TEID_ALG_RSA1280 
                || rsaAlg == FileInfo.TEID_ALG_RSA2048) 
                    && padded && (cipherText.size() < len)) {
            lRtn = addPkcs1Padding(ApduUtil.toByteArray(cipherText), len, 
                    PaddingType.TEID_PADDING_TYPE_1, temp1);
            if (0 != lRtn) {
                return lRtn;
            }
            tempArray = ApduUtil.toByteArray(temp1);
        } else {
            tempArray = ApduUtil.toByteArray(cipherText);
        }
        
        ArrayList<Byte> tempResult = new ArrayList<Byte>();
        
        // Decryption goes through the driver's asymmetricSign with the private key file ID.
        lRtn = driver.asymmetricSign(rsaAlg, keyFid, ApduUtil.toByteList(tempArray), 
                tempResult);
        
        if (0 != (lRtn)) {
            return lRtn;
        }
        
        byte[] outArray;
        // When padding is off and the input fills the key length, type 2 padding is stripped from
        // the result, and a strip failure code is returned unchanged.
        if (((rsaAlg == FileInfo.TEID_ALG_RSA1024) 
                || (rsaAlg == FileInfo.TEID_ALG_RSA1280) 
                || (rsaAlg == FileInfo.TEID_ALG_RSA2048)) 
                    && (padded == false) && (cipherText.size() == len)) {
            lRtn = stripPkcs1Padding(ApduUtil.toByteArray(tempResult), 
                    PaddingType.TEID_PADDING_TYPE_2, temp2);
            if (0 != lRtn) {
                return lRtn;
            }
            outArray = ApduUtil.toByteArray(temp2);
        } else {
            outArray = ApduUtil.toByteArray(tempResult);
        }
        
        // The result is appended after any bytes already in clearText.
        for (int i = 0; i < outArray.length; i++) {
            clearText.add(outArray[i]);
        }
        return 0;
    }
    
    
    /**
     * 获取PIN码长度限制范围
     *
     * @param pinRange PIN长度范围
     * @return 返回码
     */
    public final long getPinLenRange(PinLenRange pinRange) {
        
        long lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(pinRange);
        if (0 != lRtn) {
            return lRtn;
        }
        // The caller's range is reset before the driver fills it, so no earlier values survive.
        pinRange.reset();
        driver.getPinLenRange(pinRange);
        return 0;
    }
    /**
     * PIN码校验
     *
     * @param pinRef  PIN角色
     * @param pin     待校验PIN码明文
     * @param attempt 剩余重试次数
     * @return 返回码
     */
    public final long verifyPin(PinRef pinRef, String pin, PinResult attempt) {
        
        long lRtn = 0;
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkValidString(pin);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkRole(pinRef);
        if (0 != lRtn) {
            return lRtn;
        }
        // attempt is optional here; when given, it is zeroed before the driver call, so a success
        // leaves a retry count of 0 and an unlocked state.
        if (attempt != null) {
            attempt.retryNum     = 0;
            attempt.isLock  = false;
        }
        // Secure mode, not strict mode, is switched off before PIN work, both here and in
        // changePin.
        lRtn = driver.setSecureMode(false);
        if (0 != lRtn) {
            return lRtn;
        }
        PinResult localPinResult = new PinResult();
        
        lRtn = driver.verifyPin(pinRef, pin, localPinResult);
        if (0 != lRtn) {
             // On failure, either the lock flag or the retry count is copied, never both, so a
             // locked PIN reports a retry count of 0.
             if (attempt != null) {
                if (localPinResult.isLock) {
                    attempt.isLock = true;
                } else {
                    attempt.retryNum = localPinResult.retryNum;
                }
            }
            //重置随机数
            ArrayList<Byte> temp = new ArrayList<Byte>();
            // The random result and its status are dropped, so the caller always sees the PIN
            // status, even when getRandom fails, for example while appInfo is null.
            getRandom(RandomLen.TEID_LENGTH_8, temp);
            return lRtn;
        }
        //重置随机数
        ArrayList<Byte> temp = new ArrayList<Byte>();
        getRandom(RandomLen.TEID_LENGTH_8, temp);
        return 0;
    }
    
    public final long getCardInfo() {
        long lRtn = 0;
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        // Only the applet is selected; nothing is read into this session's state.
        lRtn = driver.selectApplet();
        if (0 != lRtn) {
            return lRtn;
        }
        return 0;
    }
    /**
     * 修改PIN码
     *
     * @param pinRef  PIN角色
     * @param oldPin  原 PIN码
     * @param newPin  新 PIN码
     * @param attempt 剩余重试次数
     * @return 返回码
     */
    public final long changePin(PinRef pinRef, String oldPin, String newPin, PinResult attempt) {
        long lRtn = 0;
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkValidString(oldPin);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkValidString(newPin);
        if (0 != lRtn) {
            return lRtn;
        }
        // Unlike verifyPin, attempt is required here, because the driver writes the retry data
        // straight into it.
        lRtn = checkNotNull(attempt);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkRole(pinRef);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = driver.setSecureMode(false);
        if (0 != lRtn) {
            return lRtn;
        }
        attempt.retryNum     = 0;
        attempt.isLock  = false;
        ArrayList<Byte> temp = new ArrayList<Byte>();
        lRtn = driver.changePin(pinRef, oldPin, newPin, attempt);
        if (0 != lRtn) {
            
            //重置随机数
            getRandom(RandomLen.TEID_LENGTH_8, temp);
            return lRtn;
        }
        //重置随机数
        getRandom(RandomLen.TEID_LENGTH_8, temp);
        return 0;
    }
    /**
     * 获取随机数
     *
     * @param randomLen 长度范围：RandomLen
     * @param random    随机数
     * @return 返回码
     */
    public final long getRandom(RandomLen randomLen, ArrayList<Byte> random) {
        long lRtn = 0;
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        // appInfo must be set by openApp or checkAppValid first; without it this returns
        // 3759210577.
        lRtn = (null == appInfo) ? 3759210577L 
                : 0;
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(randomLen);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(random);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = driver.setStrictMode(false);
        if (0 != lRtn) {
            return lRtn;
        }
        //随机数长度
        int flag = RandomLen.TEID_LENGTH_8.getValue();
        // For 2.0 apps the APA value fixes the only allowed length: APA 00 accepts only 8 bytes
        // and APA 01 only 16, and any other request returns 3759210578. Apps of other versions get
        // the length that was asked for.
        if (appInfo.version.isVer2_0()) {
            if (appInfo.apa.getValue().equals("00")) {
                if (randomLen != RandomLen.TEID_LENGTH_8) {
                    return 3759210578L;
                }
                flag = RandomLen.TEID_LENGTH_8.getValue();
            } else if (appInfo.apa.getValue().equals("01")) {
                if (randomLen != RandomLen.TEID_LENGTH_16) {
                    return 3759210578L;
                }
                flag = RandomLen.TEID_LENGTH_16.getValue();
            }
        } else {
            flag = randomLen.getValue();
        }
        lRtn = driver.getChallenge(flag, random);
        if (0 != lRtn) {
            return lRtn;
        }
        return 0;
    }
    
    
    /**
     * Only file-system versions 101 and 103 map to a command set; any other version returns
     * 3759210533 and leaves fileSystem as it was. abilityInfo must already be loaded, because it
     * is read here without a null check.
     */
    private long selectFileSystem() {
        long rlt = 3759210533L;
        if (abilityInfo.shFileSystemVer == FileSystemVer.TEID_FS_101.value()) {
            fileSystem  = new DefaultCommandSet();
            rlt         = 0;
        } else if (abilityInfo.shFileSystemVer == FileSystemVer.TEID_FS_103.value()) {
            fileSystem  = new CommandTable();
            rlt         = 0;
        }
        return rlt;
    }

    private long loadAbilityInfo() {
        long lRtn = 0;
        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = driver.setStrictMode(false);
        if (0 != lRtn) {
            return lRtn;
        }
        AbilityInfo localAbilityInfo = new AbilityInfo();
        // The card is read into a fresh object so that a failed read never leaves a half-filled
        // cache.
        lRtn = driver.readAbilityInfo(localAbilityInfo);
        if (0 != lRtn) {
            abilityInfo = null;
            return lRtn;
        }
        // A successful read replaces nothing already cached, so the first ability info loaded is
        // kept until closeApp clears it.
        if (null == abilityInfo) {
            abilityInfo = localAbilityInfo;
        }

        return 0;
    }

    private long loadKeyCount() {
        long lRtn = 0;

        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkFileSystem();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = driver.setStrictMode(false);
        if (0 != lRtn) {
            return lRtn;
        }

        // 尚未读取密钥容器个数时读取
        ArrayList<Byte> temp = new ArrayList<Byte>();
        // A container count of -1 means it has not been read yet; it is read once and kept
        // in the command set until closeApp drops it.
        if (fileSystem.containerCount == -1) {
            lRtn = driver.readFileData(fileSystem.containerCountFile.code, 0, 1, temp);
            if (0 != lRtn) {
                // Only the low 8 bits of the error are compared, so codes ending in 0x0086 and
                // 0x1286 both lead to a second read with length 0.
                if ((byte) (lRtn & 0xFFFF) == (byte) 0x86) {
                    lRtn = driver.readFileData(fileSystem.containerCountFile.code, 0, 0, temp);
                }
            }
            if (0 != lRtn) {
                return lRtn;
            }
            if (temp.size() <= 0) {
                return 3759210515L;
            } else {
                // The count is the first byte as a signed value, so a stored byte of 0x80 or above
                // gives a negative count.
                fileSystem.containerCount = temp.get(0);
            }
        }

        return 0;
    }
    
    /** 读取密钥容器信息：每条记录60字节，前40字节为密钥名称 */
    private long readContainers(ChannelState chanState) {

        long lRtn;

        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkFileSystem();
        if (0 != lRtn) {
            return lRtn;
        }
        // The three caches belong to this session; they are filled once and only cleared in
        // openApp, so later calls reuse the first read without going back to the card.
        if (fileCache1.size() == 0){
            // The 24-byte header file is read with the same retry on a low byte of 0x86 that
            // loadKeyCount uses.
            lRtn = driver.readFileData(fileSystem.containerHeaderFile.code, 0, 24, fileCache1);
            if (0 != lRtn) {
                if ((byte) (lRtn & 0xFFFF) 
                        == (byte) 0x86) {
                    lRtn = driver.readFileData(fileSystem.containerHeaderFile.code, 
                            0, 0, fileCache1);
                }
            }
            if (0 != lRtn) {
                return lRtn;
            }
        }
        byte byteCOUNT1= fileCache1.get(0);
        byte byteCOUNT2= fileCache1.get(1);
        byte byteCOUNT3= fileCache1.get(2);
        byte byteCOUNT4= fileCache1.get(3);
        byte byteBUFLEN1= fileCache1.get(4);
        byte byteBUFLEN2= fileCache1.get(5);
        byte byteBUFLEN3= fileCache1.get(6);
        byte byteBUFLEN4= fileCache1.get(7);
        byte byRESERVE1= fileCache1.get(8);
        byte byRESERVE2= fileCache1.get(9);
        byte byRESERVE3= fileCache1.get(10);
        byte byRESERVE4= fileCache1.get(11);
        byte byRESERVE5= fileCache1.get(12);
        byte byRESERVE6= fileCache1.get(13);
        byte byRESERVE7= fileCache1.get(14);
        byte byRESERVE8= fileCache1.get(15);
        byte byHASKEYFILE= fileCache1.get(16);
        byte byCLEARTEXTSTYLE1= fileCache1.get(17);
        byte byCLEARTEXTSTYLE2= fileCache1.get(18);
        byte byCLEARTEXTSTYLE3= fileCache1.get(19);
        byte byCLEARTEXTSTYLE4= fileCache1.get(20);
        byte byCLEARTEXTSTYLE5= fileCache1.get(21);
        byte byCLEARTEXTSTYLE6= fileCache1.get(22);
        byte byCLEARTEXTSTYLE7= fileCache1.get(23);
        if (fileCache2.size() == 0) {
            lRtn = driver.readFileData(fileSystem.containerMapFile.code, 0, 2, fileCache2);
            if (0 != lRtn) {
                if ((byte) (lRtn & 0xFFFF) 
                        == (byte) 0x86) {
                    lRtn = driver.readFileData(fileSystem.containerMapFile.code, 0, 0, fileCache2);
                }
            }
            if (0 != lRtn) {
                return lRtn;
            }
        }
        // The two map bytes are combined by CertFields.toShortLe into the flags that mark which
        // slots hold a key.
        chanState.flags.value = CertFields.toShortLe(fileCache2.get(0), fileCache2.get(1));
        if (fileCache3.size() == 0) {
            // The read length is containerCount times 60; for example, 5 containers read 300
            // bytes.
            lRtn = driver.readFileData(fileSystem.containerDataFile.code, 0, 
                    fileSystem.containerCount * 60, fileCache3);
            if (0 != lRtn) {
                if ((byte) (lRtn & 0xFFFF) 
                        == (byte) 0x86) {
                    lRtn = driver.readFileData(fileSystem.containerDataFile.code, 
                            0, 0, fileCache3);
                }
            }
            if (0 != (lRtn)) {
                return lRtn;
            }
        }
        
        int i = 0;
        for (i = 0; i < fileSystem.containerCount; i++) {
            // 判断此位是否密钥标识
            byte[] flag = ApduUtil.toBytes(chanState.flags.value);
            byte[] tempFrag = ApduUtil.toBytes((int)Math.pow(2, i));
            byte frag = (byte) (flag[0] & tempFrag[0]);
            if (frag != 0) {
                // 该位有标识
                // 取密钥容器信息
                KeySlot keySlot = chanState.slots[i];
                // 调整文件指针
                ArrayList<Byte> tempFile = fileCache3;
                // Each record takes 60 bytes: the name in bytes 0 to 39, the exchange and signing
                // algorithm codes at 40 and 41, then six two-byte file IDs from 42 to 53. Slot 2,
                // for example, starts at 120, and its exchange algorithm code sits at 160.
                int tempBytes = i * 60;
                // 读密钥名称
                for (int n = 0; n < 40; n++) {
                    keySlot.name[n] = tempFile.get(tempBytes + n);
                }
                // 读交换密钥算法类型
                tempBytes += 40;
                byte tempAlg = tempFile.get(tempBytes);
                // Codes 1, 2, 4 and 32 map to RSA1024, RSA2048, SM2 and RSA1280; any other code
                // leaves the algorithm null, which rsaEncrypt and rsaDecrypt report as 3759210513.
                switch (tempAlg) {
                    case 1:
                        keySlot.keyExAlg = FileInfo.TEID_ALG_RSA1024;
                        break;
                    case 2:
                        keySlot.keyExAlg = FileInfo.TEID_ALG_RSA2048;
                        break;
                    case 4:
                        keySlot.keyExAlg = FileInfo.TEID_ALG_SM2;
                        break;
                    case 32:
                        keySlot.keyExAlg = FileInfo.TEID_ALG_RSA1280;
                        break;
                    default:
                        keySlot.keyExAlg = null;
                }
                // 读签名密钥算法类型
                tempAlg = tempFile.get(tempBytes + 1);
                switch (tempAlg) {
                    case 1:
                        keySlot.signAlg = FileInfo.TEID_ALG_RSA1024;
                        break;
                    case 2:
                        keySlot.signAlg = FileInfo.TEID_ALG_RSA2048;
                        break;
                    case 4:
                        keySlot.signAlg = FileInfo.TEID_ALG_SM2;
                        break;
                    case 32:
                        keySlot.signAlg = FileInfo.TEID_ALG_RSA1280;
                        break;
                    default:
                        keySlot.signAlg = null;
                }
                // 依次读取6个双字节字段
                keySlot.keyExCertFileId  = CertFields.toShortLe(
                        tempFile.get(tempBytes + 2), tempFile.get(tempBytes + 3));
                keySlot.keyExPrivateKeyId  = CertFields.toShortLe(
                        tempFile.get(tempBytes + 4), tempFile.get(tempBytes + 5));
                keySlot.keyExPublicKeyId 	= CertFields.toShortLe(
                        tempFile.get(tempBytes + 6), tempFile.get(tempBytes + 7));
                keySlot.signCertFileId    = CertFields.toShortLe(
                        tempFile.get(tempBytes + 8), tempFile.get(tempBytes + 9));
                keySlot.signPrivateKeyId  = CertFields.toShortLe(
                        tempFile.get(tempBytes + 10), tempFile.get(tempBytes + 11));
                keySlot.signPublicKeyId   = CertFields.toShortLe(
                        tempFile.get(tempBytes + 12), tempFile.get(tempBytes + 13));

                byte byRESERVERE4= tempFile.get(tempBytes + 19);
                byte byRESERVERE3= tempFile.get(tempBytes + 18);
                byte byRESERVERE2= tempFile.get(tempBytes + 17);
                byte byRESERVERE1= tempFile.get(tempBytes + 16);
            } else {
                // 无标识，清空该密钥容器信息
                chanState.slots[i].reset();
            }
        }
        // 记录已读取的密钥容器槽位数（无标识的槽位已清空）
        chanState.count = i;
        return 0;
    }
    
    /**
     * 按密钥名称查找密钥容器索引
     *
     * @param hKey
     * @param chanState
     * @return 索引，未找到返回-1
     */
    private static int findKeyIndex(byte[] hKey, ChannelState chanState) {
        int rlt = -1;

        if (checkNotNull(hKey) != 0) {
            return -1;
        }

        if (checkLength(hKey.length) != 0) {
            return -1;
        }

        int i = 0;
        byte[] Temp = null;
        // A handle shorter than 40 bytes is copied into a zeroed 40-byte buffer, so the handle ABC
        // matches a stored name of ABC followed by 37 zero bytes.
        if (hKey.length < 40) {
            Temp = new byte[40];
            System.arraycopy(hKey, 0, Temp, 0, hKey.length);
        }

        // With checkLength allowing at most 40 bytes, the buffer stays null only for a full
        // 40-byte handle, which is compared over all 40 bytes.
        if (Temp == null) {
            for (i = 0; i < chanState.count; i++) {
                if (hKey.length == 40) {
                    if (ApduUtil.compare(hKey, chanState.slots[i].name, 40)) {
                        return i;
                    }
                } else {
                    if (hKey.length == chanState.slots[i].name.length) {
                        if (ApduUtil.compare(hKey, chanState.slots[i].name, hKey.length)) {
                            return i;
                        }
                    }
                }
            }
        } else {
            for (i = 0; i < chanState.count; i++) {
                if (ApduUtil.compare(Temp, chanState.slots[i].name, 40)) {
                    rlt = i;
                    break;
                }

                // One byte past hKey is compared too, so the stored name has to end where hKey does.
                if (40 == chanState.slots[i].name.length) {
                    if (ApduUtil.compare(Temp, chanState.slots[i].name, hKey.length + 1)) {
                        rlt = i;
                        break;
                    }
                }
            }
        }

        // Returns the first matching slot, or -1 when none matches within the count of slots.
        return rlt;
    }
    

    /**
     * 获取公钥
     *
     * @param hKey       密钥
     * @param keyUsage   密钥用法见KeyUsage定义
     * @param cryptoInfo 存放公钥的结构
     * @return 返回码
     */
    public final long getPublicKey(byte[] hKey, KeyUsage keyUsage, CryptoInfo cryptoInfo) {

        long lRtn;
        short   keyFID = (short) 0xFFFF;
        long keyIndex;

        ChannelState chanState = new ChannelState();
        FileInfo RsaAlg = null;

        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = driver.setStrictMode(false);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(hKey);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(cryptoInfo);
        if (0 != lRtn) {
            return lRtn;
        }
        // The caller's object is reset before the remaining checks, so it is cleared even if a
        // later step fails.
        cryptoInfo.reset();
        lRtn = checkLength(hKey.length);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = validateKeyUsage(keyUsage);
        if (0 != lRtn) {
            return lRtn;
        }
        // 读取密钥容器信息
        lRtn = readContainers(chanState);
        if (0 != lRtn) {
            return lRtn;
        }

        keyIndex = findKeyIndex(hKey, chanState);
        lRtn = checkNotFailed(keyIndex);
        if (0 != lRtn) {
            return lRtn;
        }

        //获取文件算法，判断密钥对
        int i = (int) keyIndex;
        if (keyUsage == KeyUsage.TEID_KEY_EXCHANGE) {
            keyFID  = chanState.slots[i].keyExPublicKeyId;
            RsaAlg  = chanState.slots[i].keyExAlg;
        } else if (keyUsage == KeyUsage.TEID_SIGN) {
            keyFID  = chanState.slots[i].signPublicKeyId;
            RsaAlg  = chanState.slots[i].signAlg;
        }
        // A stored file ID of 0 means the slot has no public key for that usage, and this returns
        // 3759210509.
        if (keyFID == 0) {
            return 3759210509L;
        }
        ArrayList<Byte> pData = new ArrayList<>();
        // The driver fills cryptoInfo; the pData list is local and is not returned.
        lRtn = driver.exportPublicKey(RsaAlg, keyFID, cryptoInfo, 0, null, null, null, pData);
        if (0 != lRtn) {
            return lRtn;
        }
        return 0;
    }

    
    /**
     * 读TLV格式数据
     *
     * @param key        密钥句柄
     * @param keyUsage   密钥用法见KeyUsage定义
     * @param pageBuffer TLV格式的数据经驱动直接返回
     * @return 返回码
     */
    public final long readTlv(byte[] key, KeyUsage keyUsage, ArrayList<Byte> pageBuffer) {
        short fileID = (short) 0xFFFF;
        long lRtn;
        ChannelState chanState = new ChannelState();
        //TLV数据的前8字节
        ArrayList<Byte> temp   = new ArrayList<>();

        lRtn = checkDriver();
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = driver.setStrictMode(false);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkNotNull(key);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = checkLength(key.length);

        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = validateKeyUsage(keyUsage);
        if (0 != lRtn) {
            return lRtn;
        }
        lRtn = readContainers(chanState);

        if (0 != lRtn) {
            return lRtn;
        }
        //判断密钥文件是否存在
        int keyId;
        long keyIndex = findKeyIndex(key, chanState);
        lRtn = checkNotFailed(keyIndex);
        if (0 != lRtn) {
            return lRtn;
        }

        keyId = (int) keyIndex;
        if (keyUsage == KeyUsage.TEID_KEY_EXCHANGE) {
            //  获取tlv格式数据文件fid
            fileID = chanState.slots[keyId].keyExCertFileId;
        } else if (keyUsage == KeyUsage.TEID_SIGN) {
            fileID = chanState.slots[keyId].signCertFileId;
        }
        if (fileID == 0) {
            return 3759210509L;
        }
        // Only the first 8 bytes are read, enough for the tag and a long-form length header.
        lRtn = driver.readFileData(fileID, 0, 8, temp);
        if (0 != lRtn) {
            if ((byte) (lRtn & 0xFFFF) == (byte) 0x86) {
                lRtn = driver.readFileData(fileID, 0, 8, temp);
            }
        }
        if (0 != lRtn) {
            return lRtn;
        }

        //处理tlv格式，
        int dataLength = 0;
        int tempLen    = 0;

        // Only the long-form length is handled: a second byte with its high bit set gives the
        // count of length bytes in its low 7 bits. For 30 82 01 F4, the count is 2 and dataLength
        // is 2 + 2 + 500 = 504. The short form, or a count above 8, returns 3759210502.
        if ((temp.get(1) & 0x80) != 0) {
            tempLen = temp.get(1) &0x7f;
            if (tempLen < 0) {
                tempLen += 256;
            }
            if (tempLen <= 8) { //长度字节数不超过8
                dataLength = tempLen + 2;
                for (int i = 0; i < tempLen; i++) {
                    dataLength += (temp.get(i + 2) < 0? temp.get(i + 2) + 256
                            : temp.get(i + 2)) << (8 * (tempLen - i - 1));
                }
            } else {
                dataLength = 0;
            }
        } else {
            //未取到长度
            dataLength = 0;
        }
        if (dataLength == 0) {
            return 3759210502L;
        }
        // The whole TLV, header included, is read into pageBuffer, with the same retry on a low
        // byte of 0x86 as elsewhere.
        lRtn = driver.readFileData(fileID, 0, dataLength, pageBuffer);
        if (0 != lRtn) {
            if ((byte) (lRtn & 0xFFFF) == (byte) 0x86) {
                lRtn = driver.readFileData(fileID, 0, 0, pageBuffer);
            }
        }
        if (0 != lRtn) {
            return lRtn;
        }

        return 0;
    }
    
    /**
     * Gives the key length in bytes (128, 160 or 256 for the RSA sizes, 64 for SM2) and 0 for
     * anything else, which turns off both padding branches in rsaEncrypt and rsaDecrypt.
     */
    private static int keyLengthOf(FileInfo fileInfo) {
        int iLen;
        switch(fileInfo)
        {
            case TEID_ALG_RSA1024:
                iLen = 128;
                break;

            case TEID_ALG_RSA1280:
                iLen = 160;
                break;

            case TEID_ALG_RSA2048:
                iLen = 256;
                break;
            case TEID_ALG_SM2:
                iLen = 64;
            break;

            default:
                iLen = 0;
                break;
        }
        return iLen;
    }
    
    private long checkReader() {
        if (reader == null) {
            return 3759210499L;
        }
        return 0;
    }

    private long checkDriver() {
        if (driver == null) {
            return 3759210499L;
        }
        return 0;
    }

    /**
     * 3759210501 is shared by null arguments, empty APDUs and rejected PIN strings, so the code
     * alone does not say which argument failed.
     */
    private static long checkNotNull(Object object) {
        if (object == null) {
            return 3759210501L;
        }
        return 0;
    }

    private long checkFileSystem() {
        if (fileSystem == null) {
            return 3759210533L;
        }
        return 0;
    }

    /**
     * Only the user role is accepted; null and every other role return 3759210508.
     */
    private static long checkRole(PinRef pinRef) {
        if (pinRef == null) {
            return 3759210508L;
        }
        switch (pinRef) {
            case TEID_ROLE_USER:
                return 0;
            default:
        }
        return 3759210508L;
    }

    /**
     * Only key exchange and signing pass; null and any other usage return 3759210513, the same
     * code used for an unknown slot algorithm.
     */
    private static long validateKeyUsage(KeyUsage keyUsage) {
        if (keyUsage == null) {
            return 3759210513L;
        }
        switch (keyUsage) {
            case TEID_KEY_EXCHANGE:
            case TEID_SIGN:
                return 0;
            default:
        }
        return 3759210513L;
    }

    /**
     * Turns the -1 from findKeyIndex into 3759210515, the same code loadKeyCount uses for an empty
     * count file.
     */
    private static long checkNotFailed(long lRtn) {
        if (lRtn == -1) {
            return 3759210515L;
        }
        return 0;
    }

    /**
     * SM2 keys may be used only for signing; RSA algorithms pass for either usage.
     */
    private static long checkAlgUsage(FileInfo rsaAlg, KeyUsage keyUsage) {
        if ((rsaAlg == FileInfo.TEID_ALG_SM2) 
                && (keyUsage != KeyUsage.TEID_SIGN)) {
            return 3759210534L;
        }

        return 0;
    }
    
    /**
     * Handles of 1 to 40 bytes pass, matching the 40-byte name field of a container record.
     */
    private static long checkLength(int length) {
        if ((length == 0) || (length > 40))
            return 3759210502L;
        return 0;
    }
    
    /**
     * A PIN must be non-null, non-empty and accepted by ApduUtil.isValidString; every rejection
     * returns 3759210501.
     */
    private static long checkValidString(String pin) {
        long rtn = (pin != null && pin.length() != 0) ? 0 : 3759210501L;
        if (0 != rtn) {
            return rtn;
        }
        if (ApduUtil.isValidString(pin)) {
            return 0;
        }
        return 3759210501L;
    }
}
