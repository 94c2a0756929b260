/*
 * Exposes card operations as methods that return a long status, where 0L means success: session
 * handling, PIN checks, key and certificate export, hashing, random numbers, asymmetric and
 * symmetric crypto, and bank card number reading. Every public method except openSession first
 * runs one link of a guard chain: checkSession, then checkDevice, which adds the reader state,
 * then checkCard, which adds a card-present query. It then validates its arguments and delegates
 * to the shared CardSession. openSession must succeed first, because it sets the two fields the
 * guards test, and closeSession clears them. readCardInfo and readCardNo exchange raw APDU bytes
 * themselves, and parseCertInfo chains exportKey, an X.509-to-JSON step and DN string parsing.
 */
package com.cyletra.eid.sdk.apdu;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

import cn.telvotec.apdu.util.ApduUtil;
import cn.telvotec.apdu.util.Log2;

public class EidSdk {

    /**
     * Both fields stay null until openSession assigns them and are set back to null by
     * closeSession; checkSession rejects any call while either one is null, so every later method
     * depends on that order.
     */
    private CardSession session = null;
    private SessionOpener opener = null;

    /**
     * 该函数检查当前会话是否建立
     *
     * @return 创建会话错误码
     */
	private long checkSession() {
        long res = 0L;

        // 第1步、检查当前会话是否存在,opener对象是否建立
        if( (null == session) || (null == opener) ) {
            // A missing session or opener is reported with this fixed code rather than an
            // exception, so callers must test the return value.
            res = 3759276053L;
            return res;
        }

        return res;
    }

    /**
     * 该函数检查附着在读卡器上的设备状态
     *
     * @return 错误码
     */
	private long checkDevice() {
        long res = 0L;

        // 第1步、检查当前会话是否存在
        res = checkSession();
        if( 0L != res ) {
            return res;
        }

        // 第2步、检查设备状态
        res = session.reader.GetDeviceState();
        if( 0L != res ) {
            return res;
        }

        return res;
    }

    /**
     * 该函数检查读卡器上是否存在卡片
     *
     * @return 错误码
     */
	private long checkCard(){
        long res = 0L;

        // 第1步、检查读卡器状态
        res = checkDevice();
        if( 0L != res ) {
            return res;
        }

        // 第2步、检查当前卡片
        BoolResult bHasCard = new BoolResult();
        // A failed query returns its own code; a successful query that finds no card is turned
        // into a separate fixed code below, so "no card" is never reported as 0L.
        res = session.checkStatus(bHasCard);
        if( 0L != res ) {
            return res;
        }
        if( false == bHasCard.data ) {
            res = 3759276096L;
            return res;
        }

        return res;
    }

    /**
     * 该函数检查读卡器上的卡片信息
     *
     * @param hasCard 存储检查结果,若为true,表示存在卡片
     *                                                     若为false,表示无卡片
     * @return 检查错误码
     */
	public final long queryStatus(BoolResult hasCard) {
        long res = 0L;
        // 检查读卡器
        res = checkDevice();
        if( 0L != res ) {
            return res;
        }

        // 检查输入参数
        if( null == hasCard ) {
            // 3759276037L is the code the methods in this class return for a null or invalid
            // argument.
            res = 3759276037L;
            return res;
        }

        // 检查卡片
        res = session.checkStatus(hasCard);
        if( 0L != res ) {
            return res;
        }

        return res;
    }

    /**
     * 读取卡号
     *
     * @param cardInfo          卡号结果,比如:{"cardNo":"1234567890","cardType":"1","isOK":true/false,//是否存在的卡}当isOK为false时,cardType、cardNo无意义
     * @param reserved          预留参数
     * @return 读取银行卡号错误码
     */
	public final long readCardInfo(FinancialCardInfo cardInfo, int reserved) {
        long res = 0L;
        // Checks only the reader; card presence shows up as select failures in the loop below.
        res = checkDevice();
        if( 0L != res ) {
            return res;
        }
        // 检查输入参数
        if( null == cardInfo ) {
            res = 3759276037L;
            return res;
        }
        // The two entries are tried in order, contact then contactless per their comments; the
        // index i is used below to decide whether a failure ends the method or moves on to the
        // next entry.
        String[] pse = {
            "00A404000E315041592E5359532E4444463031",  // 接触式接口
            "00A404000E325041592E5359532E4444463031"   // 非接触式接口
        };
        // Tried in order, and the index j that first selects successfully becomes the card type j
        // + 1; for example, a success on the third entry (j = 2) sets card type 3.
        String[] aidList = {
            "00A4040008A000000333010101",
            "00A4040008A000000333010102",
            "00A4040008A000000333010103",
            "00A4040008A000000333010106"
        };
        ByteResult apduResp = new ByteResult();
        ByteResult apduRes = new ByteResult();

        // bDone stops both loops once an application is selected or all applications failed, and
        // ret holds the status that is finally returned; it stays 0L unless every application
        // fails under a selected entry.
        boolean bDone = false;
        long ret = 0L;
        // Clears earlier results first so that, if nothing is selected, the caller finds isOK
        // unset instead of stale data.
        cardInfo.reset();
        for( int i=0; i<pse.length && !bDone; i++ ) {
        	byte[] sendApdu = ApduUtil.hexToBytes(pse[i]);
            res = session.sendApdu(sendApdu, apduResp, apduRes);
            if( 0L != res ) {
                // When the low 16 bits of the error equal 0x6700, the same command is resent once
                // with a trailing 00 byte; any other error skips the retry.
                if( 0x6700L == (res & 0xFFFFL) ) {
                    // 重新尝试
                	sendApdu = ApduUtil.hexToBytes(pse[i] + "00");
                    res = session.sendApdu(sendApdu, apduResp, apduRes);
                }
                if( 0L != res ) {
                    // A failure on the first entry falls through to the second; a failure on the
                    // second, the last one, returns that error at once, without touching cardInfo.
                    if( 1 == i ) {
                        return res;
                    }
                    continue;
                }
            }

            // 再发送一条指令
            for( int j=0; j<aidList.length; j++ ) {
            	sendApdu = ApduUtil.hexToBytes(aidList[j]);
                res = session.sendApdu(sendApdu, apduResp, apduRes);
                if( 0L != res ) {
                    if( 0x6700L == (res & 0xFFFFL) ) {
                        // 重新尝试
                    	sendApdu = ApduUtil.hexToBytes(aidList[j] + "00");
                        res = session.sendApdu(sendApdu, apduResp, apduRes);
                    }
                    if( 0L != res ) {
                        // Failures on the first three applications move on to the next; only a
                        // failure on the last one (j = 3) records its error in ret and sets bDone.
                        // That also stops the outer loop, so the second entry is never tried after
                        // a full set of application failures.
                        if( 3 == j ) {
                            // 所有应用均选择失败,返回最后的错误码
                            ret = res;
                            bDone = true;
                            break;
                        } else {
                            continue;
                        }
                    }
                }

                // Reaching this point means one application was selected, so the card counts as
                // present even if the number read below fails.
                cardInfo.setIsOK(true);

                UaiInfo.StringResult cardNo = new UaiInfo.StringResult();
                // readCardNo sends its own select and read commands; if it fails, the card number
                // is set to an empty string rather than failing the whole call, and the result of
                // this method is still 0L.
                if( 0L != readCardNo(cardNo, 0) ) {
                    cardInfo.setCardNo("");
                }else {
                	cardInfo.setCardNo(cardNo.strData);
                }
                
                if( 0 == j ) {
                	cardInfo.setCardType(1);
                } else if( 1 == j ) {
                	cardInfo.setCardType(2);
                } else if( 2 == j ) {
                	cardInfo.setCardType(3);
                } else if( 3 == j ) {
                	cardInfo.setCardType(4);
                }
                bDone = true;
                break;
            }
        }

        return ret;
    }

    /**
     * 该函数重置当前打开的会话
     * @return 会话错误码
     */
	public final long resetSession() {
        long res = 0L;
        // 第1步、检查当前会话是否存在,opener对象是否建立
        res = checkSession();
        if( 0L != res ) {
            return res;
        }
        // 重置读写器
        return session.reset();
    }

    /**
     * 该函数打开读卡设备会话
     *
     * @param cardReader  \in  读写器
     * @return  打开会话的错误码
     */
	public final long openSession(CardReader cardReader) {
        long res = 0L;

        // 第1步、检查读卡器指针
        if( null == cardReader){
            res = 3759276037L;
            return res;
        }

        // 第2步、检查设备状态
        res = cardReader.GetDeviceState();

        if( 0L != res ) {
            // 若当前读卡器未连接,则连接读卡器
            res = cardReader.OpenDevice();
            if( 0L != res ) {
                return res;
            }
        }

        // 第3步、连接读写器,获取会话
        opener = new SessionOpener(cardReader);
        session = opener.createSession();
        if( null == session ) {
            res = 3759276035L;
            return res;
        }

        return res;
    }

    /**
     * 该函数关闭当前会话
     *
     * @param option 预留参数
     * @return 错误码
     */
	public final long closeSession(int option) {
        long res = 0L;
        // 第1步、检查是否初始化成功
        res = checkSession();
        if( 0L != res ) {
            return res;
        }
        // 关闭会话
        session.close();
        session = null;
        opener = null;
        return res;
    }

    /**
     * @param reserved    预留参数
     * @return 错误码
     */
	public final long queryDeviceInfo(int reserved) {
        long res = 0L;
        // 第1步、检查是否初始化成功
        res = checkSession();
        if( 0L != res ) {
            return res;
        }
        // Delegates to session.reset(), the same call resetSession makes, after only the session
        // check.
        res = session.reset();
        return res;
    }


    /**
     * @param reserved 预留参数
     * @return 错误码
     */
	public final long queryCardStatus(int reserved) {
        long res = 0L;
        // 第1步、检查是否初始化成功
        res = checkSession();
        if( 0L != res ) {
            return res;
        }
        // Only the session check runs before session.lock(); the reserved argument is ignored.
        res = session.lock();
        return res;
    }

    /**
     * @param reserved 预留参数
     * @return 错误码
     */
	public final long queryKeyStatus(int reserved) {
        long res = 0L;
        // 第1步、检查是否初始化成功
        res = checkSession();
        if( 0L != res ) {
            return res;
        }
        // Only the session check runs before session.unlock(); the reserved argument is ignored.
        res = session.unlock();
        return res;
    }

    /**
     * 该函数查询智能卡支持的算法
     *
     * @param abilityInfo 返回卡片支持的功能
     * @return 错误码
     */
	public final long getAbility(UaiInfo.ABILITY_INFO abilityInfo) {
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }
        // 第2步、检查输入参数
        if( null == abilityInfo ) {
            res = 3759276037L;
            return res;
        }
        // The session fills abilityInfo in place; this method adds nothing beyond the guard and
        // the null check.
        res = session.getAbilityInfo(abilityInfo);
        return res;
    }

    /**
     * 该函数导出智能卡中存储的容器中的证书
     *
     * @param keyContainer      \in  存放密钥容器的名称
     * @param keyContainerType  \in  密钥容器的类型
     * @param cert              \out 存放导出的证书
     * @param reserved 预留参数
     * @return 错误码
     */
    public final long exportKey(
            byte[] keyContainer,
        Constants.TEID_KEY_TYPE keyContainerType,
        ByteResult cert,
        int reserved){
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }
        // An empty container name is rejected like a null one, so the session is never asked to
        // read from a zero-length name.
        if( (null == keyContainer) ||(0 == keyContainer.length) || (null == keyContainerType) || (null == cert) ) {
            res = 3759276037L;
            return res;
        }
        ArrayList<Byte> tmpCert = new ArrayList<Byte>();
        res = session.readCertificate(keyContainer, keyContainerType, tmpCert);
        if( 0L != res ) {
            return res;
        }
        // 返回证书
        cert.arrData = new byte[tmpCert.size()];
        for(int i = 0; i < tmpCert.size(); ++i)
        	cert.arrData[i] = tmpCert.get(i);
        return res;
    }

    /**
     * 该函数加载容器
     *
     * @param container  \in 容器数据
     * @param reserved 预留参数
     * @return 错误码
     */
	public final long loadCertChain(byte[][] container, int reserved){
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }
        if( null == container ) {
            res = 3759276037L;
            return res;
        }
        // Only the outer array is checked for null; the session receives the container array as
        // given and its status is returned directly.
        return session.getContainerData(container);
    }

    /**
     * 该函数导出容器中的属性信息
     *
     * @param keyContainer \in  导出的的密钥容器
     * @param containerInfo \out  存储导出的密钥容器属性的值
     * @param option 预留参数
     * @return 错误码
     */
	public final long getContainerInfo(
        byte[] keyContainer,
        Constants.TEID_CONTAINER_INFO containerInfo,
        int option ) {
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }
        // No argument checks are made here; keyContainer and containerInfo go straight to the
        // session.
        res = session.getContainerInfo(keyContainer, containerInfo);
        return res;
    }

    /**
     * 该函数导出容器的公钥
     *
     * @param keyContainer \in  导出的密钥在智能卡中存放的名称
     * @param keyType        \in  密钥的类型
     * @param pubKey          \out 存放返回的公钥的密钥属性
     * @param option 预留参数
     * @return 错误码
     */
	public final long importPublicKey(
        byte[] keyContainer,
        Constants.TEID_KEY_TYPE keyType,
        Constants.TEID_PUBLIC_KEY pubKey,
        int option ) {

        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if(0L != res) {
            return res;
        }
        // Only pubKey is checked; keyContainer and keyType are passed on unchecked to
        // session.exportPublicKey, which fills pubKey.
        if((null == pubKey) ) {
            res = 3759276037L;
            return res;
        }
        res = session.exportPublicKey(keyContainer, keyType, pubKey);
        // 返回pubKey
        return res;
    }


    /**
     * 该函数用于对数据进行非对称密钥加密
     *
     * @param containerName \in  容器名
     * @param useSignKey   \in  是否使用签名密钥
     * @param keyType      \in  密钥类型
     * @param data        \in  待加密数据
     * @param encryptData \out 加密后的数据
     * @param option      \in  预留参数
     * @return 错误码
     */
	public final long encryptData(
            byte[] containerName,
            boolean useSignKey,
            Constants.TEID_KEY_TYPE keyType,
            byte[] data,
            byte[] encryptData,
            int option) {
        long res = 0L;

		// 第 1 步、检查卡片
        res = checkCard();
        if(0L != res) {
            return res;
        }
        // The input is boxed into a list because the session's encrypt call takes ArrayList<Byte>.
        ArrayList<Byte> dataBytes = ApduUtil.toByteList(data);
        ArrayList<Byte> encryptDatas = new ArrayList<Byte>();
        res = session.asymmetricEncrypt(containerName, useSignKey, keyType, dataBytes, encryptDatas);
        if(0L != res) {
            return res;
        }

        // The output buffer must hold the whole result. A null buffer is accepted only when the
        // result is empty, and a too-short buffer returns the argument error after encryption has
        // already run on the card.
        if ( ( ( null == encryptData ) && ( 0 < encryptDatas.size() ) ) ||
            ( ( null != encryptData ) && ( encryptData.length < encryptDatas.size() ) ) ) {
            return 3759276037L;
        }

        // 拷贝加密结果
        for(int i = 0; i < encryptDatas.size(); ++i) {
            encryptData[i] = encryptDatas.get(i);
        }
        return res;
    }

    /**
     * 用于对数据进行非对称密钥解密
     *
     * @param containerName \in  容器名
     * @param useSignKey  \in  是否使用签名密钥
     * @param keyType      \in  密钥类型
     * @param encryptedData \in  加密后的数据
     * @param data         \out 解密后的数据
     * @param option      \in  预留参数
     * @return 错误码
     */
	public final long decryptData(
            byte[] containerName,
            boolean useSignKey,
            Constants.TEID_KEY_TYPE keyType,
            byte[] encryptedData,
            byte[] data,
            int option) {
        // 第 1 步、检查卡片
        long res = 0L;
        res = checkCard();
        if( 0L != res ) {
            return res;
        }
        // Only containerName is checked before the session call; encryptedData is converted as
        // given.
        if( null == containerName ) {
            return 3759276037L;
        }
        ArrayList<Byte> encryptedBytes = ApduUtil.toByteList(encryptedData);
        ArrayList<Byte> originData = new ArrayList<Byte>();
        res = session.asymmetricDecrypt(containerName, useSignKey, keyType, encryptedBytes, originData);
        if(0L != res){
            return res;
        }
        // The buffer is checked after decryption, so a null or short buffer discards a successful
        // result and returns the argument error. For example, 128 decrypted bytes and a 64-byte
        // buffer return 3759276037L.
        if ( ( null == data ) || ( data.length < originData.size() ) ) {
            return 3759276037L;
        }

        // 拷贝解密结果
        for(int i=0; i<originData.size(); i++){
            data[i] = originData.get(i);
        }

        return res;
    }

    /**
     * 该函数用于获取PIN码长度的范围
     *
     * @param minMaxLen \out 存储返回的PIN码的最大最小长度
     * @param option  \in  预留参数
     * @return 错误码
     */
	public final long getPinLimit(
        UaiInfo.PinMinMaxLen minMaxLen,
        int option){
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }
        if( null == minMaxLen ) {
            return 3759276037L;
        }
        // The session writes the minimum and maximum PIN lengths into minMaxLen in place.
        res = session.getPinLengthLimits(minMaxLen);
        return res;
    }

    /**
     * 该函数用于用户卡的PIN码校验
     *
     * @param role    \in   角色
     * @param pwd          \in   输入的PIN码
     * @param retry \out  返回剩余的重试次数
     * @param option  \in  预留参数
     * @return 错误码
     */
	public final long verifyPin(
            Constants.TEID_ROLE role, String pwd, UaiInfo.PinResult retry, int option){
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if(0L != res) {
            return res;
        }

        // A null retry holder is replaced with a local object so the session always gets one; the
        // caller then has no way to read the remaining retry count.
        if(null == retry){
        	retry = new UaiInfo.PinResult();
        }

        // 验证Pin码
        return session.verifyPin(role, pwd, retry);
    }

    /**
     * @param coolDownTime 未使用
     * @return 错误码
     */
	public final long getPinRetryCount(int coolDownTime) {
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }
        // The coolDownTime argument is unused; after the card check this calls
        // session.readAllFiles() and returns its status.
        res = session.readAllFiles();
        return res;
    }

    /**
     * 该函数用于用户卡的PIN码更改
     *
     * @param role      \in   角色
     * @param oldPin   \in   原PIN码
     * @param newPin   \in   新PIN码
     * @param retry \out  返回剩余的重试次数
     * @param reserved \in  预留参数
     * @return 错误码
     */
	public final long changePin(
            Constants.TEID_ROLE role, String oldPin, String newPin, UaiInfo.PinResult retry, int reserved) {
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }
        // As in verifyPin, a null holder is swapped for a throwaway object, so the session call
        // never receives null.
        if(null == retry){
        	retry = new UaiInfo.PinResult();
        }
        // 更改PIN码
        return session.changePin(role, oldPin, newPin, retry);
    }

    /**
     * 该函数用于获取指定长度的随机数
     *
     * @param length   \in 固定的长度
     * @param buffer  \in/\out 存储随机数的缓冲区
     * @param reserved \in 预留参数
     * @return 错误码
     */
	public final long getRandom(int length, byte[] buffer, int reserved) {
        long res = 0L;

        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ){
            return res;
        }
        if( null == buffer ){
            res = 3759276037L;
            return res;
        }
        // length must be from 1 to buffer.length; for example, length 16 with an 8-byte buffer is
        // rejected before anything is sent to the card.
        if ( ( 0 >= length ) || length > buffer.length ) {
            res = 3759276037L;
            return res;
        }
        // 获取随机数
        ArrayList<Byte> arrRandom = new ArrayList<Byte>();
        // The list from the session is copied into the front of buffer even when res is nonzero,
        // so a partial result may be written before the error is returned.
        res = session.generateRandom(arrRandom, length);
        for(int i=0; i < arrRandom.size(); i++){
            buffer[i] = arrRandom.get(i);
        }
        return res;
    }

    /**
     * 该函数用于计算数据的哈希值
     *
     * @param hashAlgType \in  算法类型
     * @param data       \in  待计算的数据
     * @param hash      \out 返回计算的哈希值
     * @param reserved  \in  预留参数
     * @return 错误码
     */
	public final long hashData(
            Constants.TEID_HASH_ALG hashAlgType,
            byte[] data,
            ByteResult hash,
            int reserved) {
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }

        // A zero-length input is rejected along with nulls, so the session never hashes empty
        // data.
        if ( ( null == hashAlgType ) || ( null == data ) || ( 0 >= data.length ) || ( null == hash ) ) {
            res = 3759276037L;
            return res;
        }

        //数据转换
        ArrayList<Byte> originData = null;

        if ( null != data ) {
            originData = ApduUtil.toByteList(data);
        }

        // The session writes the digest into hash; the fixed 12288 is passed as its last argument.
        res = session.hash(hashAlgType, originData, hash, 12288);
        return res;
    }

    /**
     * @return 错误码
     */
	public final long getDeviceId() {
        long res = 0L;
        // 第 1 步、检查读卡器
        res = checkDevice();
        if( 0L != res ) {
            return res;
        }
        // After the reader check this calls session.open() and returns its status.
        res = session.open();
        return res;
    }

    /**
     * @param reserved 预留参数
     * @return 错误码
     */
	public final long getCardInfo(int reserved) {
        long res = 0L;
        // 第 1 步、检查读卡器
        res = checkDevice();
        if( 0L != res ) {
            return res;
        }

        // After the reader check this calls session.close(); unlike closeSession, it leaves the
        // session and opener fields set.
        res = session.close();

        return res;
    }

    /**
     * 用来注册对称密钥到TEE中
     *
     * @param symAlgType \in  密钥的算法类型
     * @param keyValue \in  对称密钥的值
     * @param encKeyContainerName \in  加密该密钥的容器名
     * @param keyType \in  密钥的类型
     * @param endOrder \in  字节序
     * @param keyHandle \in  返回的对称密钥句柄
     * @param reserved \in  预留参数
     * @return 错误码
     */
	public final long initSymmetricKey(
        Constants.TEID_SYMMERTIC_ALG symAlgType,
        byte[] keyValue,
        byte[] encKeyContainerName,
        Constants.TEID_KEY_TYPE keyType,
        Constants.TEID_END_ORDER endOrder,
        KEY_HANDLE_STRUCT keyHandle,
        int reserved) {
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }
        // All arguments are passed to session.importKey without checks; the session fills
        // keyHandle.
        res = session.importKey(symAlgType, keyValue, encKeyContainerName, keyType, endOrder, keyHandle);
        return res;
    }

    /**
     * 用来向密钥句柄中填空入内容
     *
     * @param keyHandle \in 存储有硬件密钥句柄的硬件密钥信息
     * @param keyValue  \in  填入对称密钥的值
     * @param reserved \in  预留参数
     * @return 错误码
     */
	public final long fillKeyHandle(
        KEY_HANDLE_STRUCT keyHandle,
        ArrayList<Byte> keyValue,
        int reserved) {
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }

        // 第2步、检查输入参数
        if( ( null == keyHandle ) || ( null == keyValue ) ) {
            return 3759276037L;
        }

        // The session fills keyValue from the handle; the fixed 0 is passed as its third argument.
        res = session.readSymmetricKey(keyHandle, keyValue, 0);

        return res;
    }

    /**
     * 用来删除TEE中的对称密钥
     *
     * @param keyHandle \in 已经由注册和填充入了对称密钥信息的密钥句柄
     * @return 错误码
     */
	public final long releaseKeyHandle(KEY_HANDLE_STRUCT keyHandle){
        long res = 0L;
        // 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }

        // 第2步、检查输入参数
        if( null == keyHandle ) {
            return 3759276037L;
        }

        // Only a null handle is rejected; the session performs the release.
        res = session.releaseKey(keyHandle);
        return res;
    }

    /**
     * 用于采用内外部密钥进行对称加密的接口
     *
     * @param keyHandle    \in 外部密钥从密钥仓库中获取的密钥句柄
     * @param mode          \in 对称加密的算法模式
     * @param iv            \in 初始化向量
     * @param plainText    \in 需要加密的数据
     * @param cipherText   \out 加密后的数据
     * @param reserved     \in 预留参数
     * @return 错误码
     */
	public final long encryptSymmetric(KEY_HANDLE_STRUCT keyHandle,
            Constants.TEID_SYMMERTIC_MODE mode,
            byte[] iv,
            byte[] plainText,
            ArrayList<Byte> cipherText,
            int reserved) {

        long res = 0L;

		// 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }

		// 第2步、检查输入
        if(null == keyHandle){
            res = 3759276037L;
            return res;
        }

        // Only keyHandle is checked; mode, iv and plainText go to the session unchecked, and the
        // session fills cipherText.
        res = session.symmetricEncrypt(keyHandle, mode, iv, plainText, cipherText);

        return res;
    }


    /**
     * 用于采用内外部密钥进行对称解密
     *
     * @param keyHandle \in  外部密钥从密钥仓库中获取的密钥句柄
     * @param mode \in  对称解密的算法模式
     * @param iv \in  初始化向量
     * @param cipherText \in  需要解密的数据
     * @param plainText \out 解密后的数据
     * @param reserved \in  预留参数
     * @return 错误码
     */
	public final long decryptSymmetric(
        KEY_HANDLE_STRUCT keyHandle,
        Constants.TEID_SYMMERTIC_MODE mode,
        byte[] iv,
        byte[] cipherText,
        ArrayList<Byte> plainText,
        int reserved){
        long res = 0L;

		// 第 1 步、检查卡片
        res = checkCard();
        if( 0L != res ) {
            return res;
        }

        if(null == keyHandle) {
            return 3759276037L;
        }

        // Mirrors encryptSymmetric, with the session filling plainText from cipherText.
        res = session.symmetricDecrypt(keyHandle, mode, iv, cipherText, plainText);

        return res;
    }


    /**
     * 该函数用于读取银行卡的卡号
     *
     * @param cardNo     存储卡号信息
     * @param reserved   预留参数
     * @return 错误码
     */
	public final long readCardNo(UaiInfo.StringResult cardNo, int reserved) {
        long res = 0L;
        // 第 1 步、检查读卡器
        res = checkDevice();
        if( 0L != res ) {
            return res;
        }

        if( null == cardNo ) {
            return 3759276037L;
        }
        // Starts from an empty number and an error status, so running out of candidates returns
        // that error with strData left as "".
        cardNo.strData = "";
        res = 3759276033L;
        ByteResult apduResp = new ByteResult();
        ByteResult apduRes = new ByteResult();
        byte[] apduCmd = ApduUtil.hexToBytes("00A4040008A000000333010101");
        // Each pass overwrites only the last byte of the select command, so three application
        // identifiers sharing the same prefix are tried in turn, ending in 01, 02 and 06.
        byte[] aidLastBytes = {0x01, 0x02, 0x06};
        for( int i=0; i<aidLastBytes.length; i++ ) {
            apduCmd[apduCmd.length - 1] = aidLastBytes[i];
            res = session.sendApdu(apduCmd, apduResp, apduRes);
            // A failed select or read moves on to the next candidate instead of returning, so the
            // status that comes back is the one from the last attempt.
            if( 0L != res ) {
                continue;
            }

            byte[] readCmd = ApduUtil.hexToBytes("00B2010C00");
            res = session.sendApdu(readCmd, apduResp, apduRes);
            if( 0L != res ) {
                continue;
            }
            // 解析Track2Magnetic
            String strApduResp = ApduUtil.bytesToHex(apduResp.arrData);
            res = 3759276033L;
            try {
                // 1、如果存在57标签, 则5700为轨道2数据
                String resCardNo = "";
                // A match at an odd index would straddle two bytes, so the search repeats from the
                // next position. In Java, -1 % 2 is -1, so a failed search leaves the loop.
                int nTrack2Index = strApduResp.indexOf("57");
                while( nTrack2Index % 2 == 1 ) nTrack2Index = strApduResp.indexOf("57", nTrack2Index + 1);   // 跳过跨字节的匹配
                // The tag and its one-byte length need four hex characters, so the length is read
                // only when they fit in the string.
                if( -1 != nTrack2Index && nTrack2Index + 4 <= strApduResp.length() ){
                    String tmpLen = strApduResp.substring(nTrack2Index + 2, nTrack2Index + 2 + 2);
                    int nLen = Integer.valueOf(tmpLen, 16); // Track2Magnetic的长度
                    final int TRACK2_MAGNETIC_MAX_LEN = 20;
                    // A declared length over 20 bytes is treated as bad data: continue skips to
                    // the next candidate and also skips the 5A fallback for this one.
                    if( nLen > TRACK2_MAGNETIC_MAX_LEN ) {
                        continue;
                    }
                    try {
                        // Takes nLen bytes, or nLen*2 hex characters, after the length byte and
                        // keeps the digits before the separator D. For example,
                        // 5708123456789D251201 gives length 8 and the number 123456789.
                        String strTrack2Magnetic = strApduResp.substring(nTrack2Index + 4, nTrack2Index + 4 + nLen*2);
                        // 解析卡号
                        final int nSeperatorIndex = strTrack2Magnetic.indexOf("D");
                        if( -1 != nSeperatorIndex ) {
                            resCardNo = strTrack2Magnetic.substring(0, nSeperatorIndex);
                        }
                    } catch( java.lang.IndexOutOfBoundsException e ) {
                        resCardNo = "";
                    }
                    if( (null != resCardNo) && !resCardNo.equals("") ) {
                        res = 0L;
                        cardNo.strData = resCardNo;
                        break;
                    }

                }

                // 2、如果存在5A标签, 则5A00为应用主账号
                if( (null == resCardNo) || resCardNo.equals("") ){
                	readCmd = ApduUtil.hexToBytes("00b2011c00");
                    res = session.sendApdu(readCmd, apduResp, apduRes);
                    if( 0L != res ) {
                        continue;
                    }
                    strApduResp = ApduUtil.bytesToHex(apduResp.arrData);
                    res = 3759276033L;
                    int nPanIndex = strApduResp.indexOf("5A");
                    while( nPanIndex % 2 == 1 ) nPanIndex = strApduResp.indexOf("5A", nPanIndex + 1);   // 跳过跨字节的匹配
                    // No aligned 5A tag in this record means no number from this candidate, so the
                    // loop moves on.
                    if( -1 == nPanIndex) {
                        continue;
                    }
                    try {
                        String cardTmpLen = strApduResp.substring(nPanIndex + "5A".length(), nPanIndex + "5A".length() + 2);
                        int nPanLen = Integer.valueOf(cardTmpLen, 16);
                        final int PAN_MAX_LEN = 20;
                        if( nPanLen > PAN_MAX_LEN ) {
                            continue;
                        }
                        // Takes nPanLen bytes of hex after the length byte. For example,
                        // 5A08123456789012345F gives length 8, the value 123456789012345F, and
                        // after trimming at F the number 123456789012345.
                        String strPan = strApduResp.substring(nPanIndex + "5A".length() + 2, nPanIndex + "5A".length() + 2 + nPanLen*2);
                        String panNo = "";
                        // Only the digits before the first 'F' pad nibble are kept. A value with
                        // no 'F' is taken whole.
                        int nExtraPanIndex = strPan.indexOf("F");
                        if( -1 != nExtraPanIndex ) {
                            panNo = strPan.substring(0, nExtraPanIndex);
                        } else {
                            panNo = strPan;
                        }
                        if( (null != panNo) && !panNo.equals("") ) {
                            res = 0L;
                            cardNo.strData = panNo;
                            break;
                        }
                    } catch( java.lang.IndexOutOfBoundsException e ) {
                    }
                    continue;
                }
            } catch ( Exception e ) {
                e.printStackTrace();
                res = 3759276033L;
                continue;
            }
        }

        return res;
    }

    /**
     * 将证书对象以JSONObject字符串返回
     *
     * @return 返回JSONObject字符串, 发生错误返回null
     */
    private static String toCertJson(byte[] bCert) {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(bCert);
            // 创建一个工厂对象，获取特定类型的证书
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            java.security.cert.Certificate cert = cf.generateCertificate(bin);
            // The parsed certificate is re-encoded and loaded as the older javax.security.cert
            // type, which supplies the getters used below.
            X509Certificate tmpCert = X509Certificate.getInstance(cert.getEncoded());
            // 1.版本号

            int version = tmpCert.getVersion();
            String strVersion = null;
            // Maps 0, 1 and 2 to "v1", "v2" and "v3"; any other value, such as 5, falls through
            // and becomes its decimal string "5".
            switch (version) {
                case 0:
                    strVersion = "v1";
                    break;
                case 1:
                    strVersion = "v2";
                    break;
                case 2:
                    strVersion = "v3";
                    break;
            }
            if (null == strVersion) {//非常识值，则转成数字
                strVersion = String.valueOf(version);
            }

            //
            // 按照简单格式化格式，得到所要格式
            //
            SimpleDateFormat tmpSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA);
            // 2.有效起始日期
            String startDate = tmpSdf.format(tmpCert.getNotBefore());
            // 3.有效结束日期
            String endDate = tmpSdf.format(tmpCert.getNotAfter());
            // 4.序列号
            int nRadix = 16;
            // BigInteger.toString(16) gives lowercase hex without leading zeros, so the stored
            // serial number is lowercase hex.
            String serailNumber = tmpCert.getSerialNumber().toString(nRadix);
            // 5.签名算法名称
            String sigAlgName = tmpCert.getSigAlgName();
            // 6.签名算法OID
            String sigAlgOID = tmpCert.getSigAlgOID();
            // 7.签名算法参数
            byte[] sigAlgParams = tmpCert.getSigAlgParams();
            // 8.发布者DN
            String issuerDN = tmpCert.getIssuerDN().toString();
            // 9.主体DN
            String SubjectDN = tmpCert.getSubjectDN().toString();

            JSONObject json = new JSONObject();
            json.put("version", strVersion);
            json.put("serialNumber", serailNumber);
            json.put("beginDate", startDate);
            json.put("endDate", endDate);
            json.put("sigAlgOID", sigAlgOID);
            // A null algorithm name is stored as "" so the JSON always carries the key and the
            // later getString call finds it.
            json.put("sigAlgName", (null != sigAlgName) ? sigAlgName : "");
            json.put("sigAlgParams", ApduUtil.bytesToHex(sigAlgParams));
            json.put("subjectDN", SubjectDN);
            json.put("issuerDN", issuerDN);
            Log2.log("cert info in JSON string: \"" + json.toString() + "\"");
            return json.toString();
        } catch (Exception e) {
            // Any parse, provider or JSON failure is logged and turned into null, which
            // parseCertInfo checks for.
            Log2.log(e.toString());
            return null;
        }
    }

    /**
     * 从容器导出证书并解析证书信息
     *
     * @param keyContainer \in  导出的密钥在智能卡中存放的名称
     * @param keyType      \in  密钥的类型
     * @param certInfo     \out 格式化后证书信息的存储结构
     * @return 错误码
     */
	public final long parseCertInfo(
        byte[] keyContainer, Constants.TEID_KEY_TYPE keyType, CertInfo certInfo) {
        long res = 3759276033L;

        // 第 1 步、检查卡片
        res = checkCard();
        if (0L != res) {
            return res;
        }

        if ((null == keyContainer) || (0 == keyContainer.length) || (null == certInfo)) {
            res = 3759276037L;
            return res;
        }


        // 从单证书容器中导出证书
        ByteResult cert = new ByteResult();
        // Reuses the public export path, so the certificate bytes arrive in cert.arrData only when
        // this returns 0L.
        res = exportKey(keyContainer, keyType, cert, 0);
        if (0L != res) {
            return res;
        }
        String jsonCertStr = toCertJson(cert.arrData);
        if (null == jsonCertStr || 0 >= jsonCertStr.length()) {
            res = 3759276033L;
            return res;
        }
        // 解析jsonCertStr
        String issuerDN = null;
        String SubjectDN = null;
        String version = null;
        String serialNumber = null;
        String beginDate = null;
        String endDate = null;
        String sigAlgOID = null;
        String sigAlgName = null;
        String sigAlgParams = null;
        try {
            // The JSON string built by toCertJson is parsed back into fields; a missing key makes
            // getString throw JSONException, which is mapped to 3759276033L below.
            JSONObject jsonCert = new JSONObject(jsonCertStr);
            issuerDN = jsonCert.getString("issuerDN");
            SubjectDN = jsonCert.getString("subjectDN");
            version = jsonCert.getString("version");
            serialNumber = jsonCert.getString("serialNumber");
            beginDate = jsonCert.getString("beginDate");
            endDate = jsonCert.getString("endDate");
            sigAlgOID = jsonCert.getString("sigAlgOID");
            sigAlgName = jsonCert.getString("sigAlgName");
            sigAlgParams = jsonCert.getString("sigAlgParams");

            if ((null == issuerDN) ||
                    (null == SubjectDN) ||
                    (null == version) ||
                    (null == serialNumber) ||
                    (null == beginDate) ||
                    (null == endDate)) {
                res = 3759276033L;
                return res;
            }

        } catch (JSONException e1) {
            Log2.log(e1.toString());
            res = 3759276033L;
            return res;
        }

        // 从jsonCertStr中解析TEIDCertInfo
        try {
            // 1. 解析cert，并向cert赋值
            // issuer
            String strIssuer = "";
            String strIssuerSN = "";
            // The issuer DN is split on commas into components; fewer than two components is
            // rejected because both a CN and a serial component are needed.
            String issuerArray[] = issuerDN.split(",");
            // 从issuerDN中获取issues,及issuerSN
            if ((null == issuerArray) || (2 > issuerArray.length)) {
                res = 3759276033L;
                return res;
            }
            // 获取Issuer
            String strCN = "CN=";
            // Every component is scanned, and a later match overwrites an earlier one, so the last
            // CN= value wins. For example, "CN=Test CA, OID.2.5.4.5=123" gives issuer "Test CA".
            for (int idx = 0; idx < issuerArray.length; ++idx) {
                int nIndex = issuerArray[idx].indexOf(strCN);
                if (-1 != nIndex) {
                    String cnDN = issuerArray[idx].substring(nIndex + strCN.length());
                    strIssuer = cnDN;
                }
            }
            // 获取IssuerSN
            String strOid = "OID.2.5.4.5=";
            // Same last-match scan for the OID.2.5.4.5= component; in the example above it yields
            // "123". The search uses indexOf, so a leading space left by the split does not
            // matter.
            for (int idx = 0; idx < issuerArray.length; ++idx) {
                int nIndex = issuerArray[idx].indexOf(strOid);
                if (-1 != nIndex) {
                    String oidDN = issuerArray[idx].substring(nIndex + strOid.length());
                    strIssuerSN = oidDN;
                }
            }
            // Both issuer values are required; a DN missing either one fails with 3759276033L
            // instead of storing a partial result.
            if ((null == strIssuer) || (0 >= strIssuer.length())
                    || (null == strIssuerSN) || (0 >= strIssuerSN.length())) {
                res = 3759276033L;
                return res;
            }

            // subject
            String strSubject = "";
            // 解析Subject
            String subjectArray[] = SubjectDN.split(",");
            if ((null == subjectArray) || (1 > subjectArray.length)) {
                res = 3759276033L;
                return res;
            }

            // 对subject赋值
            // 从subject中查找以"CN=\""开始的串，如果找不到，则查找以"CN=", 如果还找不到，则返回错误
            for (int idx = 0; idx < subjectArray.length; ++idx) {
                String str = "CN=\"";
                String str2 = "CN=";

                int cnIndex = subjectArray[idx].indexOf(str);
                if (-1 != cnIndex) {
                    // 如果以"CN=\""开头，则剪切到倒数第二个字符
                    String cnDN = subjectArray[idx].substring(cnIndex + str.length(), subjectArray[idx].length() - 1);
                    strSubject += cnDN;
                    break;
                }
                int cnIndex2 = subjectArray[idx].indexOf(str2);
                if (-1 != cnIndex2) {
                    // 如果以"CN="开头，则剪切后面部分
                    String cnDN = subjectArray[idx].substring(cnIndex2 + str2.length());
                    strSubject += cnDN;
                    break;
                }
            }
            if ((null == strSubject) || (0 >= strSubject.length())) {
                res = 3759276033L;
                return res;
            }

            // 2. 向certInfo整体赋值
            certInfo.setIssuer(strIssuer);
            certInfo.setIssuerSN(strIssuerSN);
            certInfo.setSubject(strSubject);
            certInfo.setSN(serialNumber);
            certInfo.setVersion(version);
            certInfo.setBeginDate(beginDate);
            certInfo.setEndDate(endDate);
            certInfo.setSigAlgName(sigAlgName);
            certInfo.setSigAlgOID(sigAlgOID);
            certInfo.setSigAlgParams(sigAlgParams);
            res = 0L;
        } catch (Exception e) {
            // Any runtime failure during DN parsing returns the argument error code, unlike the
            // JSON failures above, which return 3759276033L.
            res = 3759276037L;
            return res;
        }
        return res;
    }
}
