/*
 * Wraps a CardFacade to provide card operations that return error codes: opening and locking the
 * card, reading the certificate and card data, handling PINs, and three streaming flows for
 * hashing, signing and verifying. Each flow runs as an init call, one or more updates, then a
 * finish call. Started and data-updated flags guard the flow, so a finish fails unless an update
 * with data followed a successful init. The chosen hash algorithm and the three software hashers
 * are fields shared by all three flows, so starting one flow replaces hasher state that an
 * unfinished flow of the same algorithm relies on. The algorithm is chosen from the ability info
 * the card reports, through listHashAlgs and listSignAlgs; SM3 sign and verify flows are first
 * seeded with a value that computeSm2Z builds from the certificate serial and the card's public
 * key.
 */
package cn.telvotec.apdu;

import cn.telvotec.apdu.types.AsymAlgType;
import cn.telvotec.apdu.types.CryptoInfo;
import cn.telvotec.apdu.types.FileInfo;
import cn.telvotec.apdu.types.FileSystemVer;
import cn.telvotec.apdu.types.HashItemFlag;
import cn.telvotec.apdu.types.KeyUsage;
import cn.telvotec.apdu.types.PinRef;
import cn.telvotec.apdu.util.ApduUtil;
import cn.telvotec.apdu.util.Log2;
import cn.telvotec.apdu.util.hash.DataEncoder;
import cn.telvotec.apdu.util.hash.Sha1Hasher;
import cn.telvotec.apdu.util.hash.Sha256Hasher;
import cn.telvotec.apdu.util.hash.Sm3Hasher;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one CardFacade for its whole life. Every public method returns a long status where 0 is
 * treated as success; any other value is either a code passed up from the facade or a fixed
 * constant used here, such as 3759407109 for missing or malformed arguments.
 */
public class CardSigner
{
    /**
     * ASN.1 DigestInfo prefixes for SHA-1 and SHA-256
     */
    private static final byte sha1DigestPrefix[] = {};
    /**
     * verifySign and finishSign put the first 15 bytes of sha1DigestPrefix, or the first 19 of
     * sha256DigestPrefix, in front of the software digest. verifySign also compares the card's
     * recovered prefix against the whole array with Arrays.equals.
     */
    private static final byte sha256DigestPrefix[] = {};
    /**
     * All card commands go through this facade, which is created once in the constructor and never
     * reassigned.
     */
    private CardFacade cardCore = null;
    
    /**
     * Set by the latest initHash, initSign or initVerify, and read by every update and finish
     * method to choose sha1Hasher, sha256Hasher or sm3Hasher. It starts as TEID_ALG_AUTO, which
     * none of those branches handle, and no reset method puts it back.
     */
    private HashAlg hashAlg = HashAlg.TEID_ALG_AUTO;
    /**
     * Set by initHash; only EXTERNAL_AND_CARD changes behaviour, sending the data to the card
     * instead of to a software hasher.
     */
    private HashDataFrom hashDataFrom = HashDataFrom.EXTERNAL;
    
    /**
     * In EXTERNAL_AND_CARD mode, holds a copy of the latest updateHash chunk until the next update
     * or finishHash, so that the final chunk can go to computeHashResult while earlier chunks go
     * to computeHash.
     */
    private byte externalData[] = null;
    
    /**
     * hashStarted gates updateHash and hashDataUpdated gates finishHash; resetHashState clears
     * both.
     */
    private boolean hashStarted = false;
    private boolean hashDataUpdated = false;
    
    /**
     * signStarted gates updateSignData and signDataUpdated gates finishSign; resetSignFlags clears
     * both.
     */
    private boolean signStarted = false;
    private boolean signDataUpdated = false;
    
    /**
     * verifyStarted gates updateVerify and verifyDataUpdated gates verifySign; resetVerifyFlags
     * clears both together with pendingSignResult.
     */
    private boolean verifyStarted = false;
    private boolean verifyDataUpdated = false;
    /**
     * The signature passed to initVerify, held by reference until verifySign runs, so later
     * changes the caller makes to its data array are what verifySign sees.
     */
    private SignResult pendingSignResult = null;
    
    /**
     * Each init creates a new instance for its chosen algorithm; later updates and finishes use
     * only the one that matches hashAlg, whichever flow set it.
     */
    private Sha1Hasher sha1Hasher = null;
    private Sha256Hasher sha256Hasher = null;
    private Sm3Hasher sm3Hasher = null;
    
    /**
     * Leaves every flow idle, so any update or finish called before the matching init returns its
     * not-started or no-data code.
     */
    public CardSigner()
    {
        cardCore = new CardFacade();
        
        resetHashState();
        resetSignFlags();
        resetVerifyFlags();
    }
    
    /**
     * Ends the hash flow without touching hashAlg or the hashers; called at the start of initHash
     * and after a successful finishHash.
     */
    private void resetHashState()
    {
        hashDataFrom = HashDataFrom.EXTERNAL;
        externalData = null;
        hashStarted = false;
        hashDataUpdated = false;
    }
    
    private void resetSignFlags()
    {
        signStarted = false;
        signDataUpdated = false;
    }
    
    /**
     * Dropping pendingSignResult here means verifySign cannot reuse a signature from an earlier
     * verify flow.
     */
    private void resetVerifyFlags()
    {
        verifyStarted = false;
        verifyDataUpdated = false;
        pendingSignResult = null;
    }
    
    /**
     * isEidCard
     *
     * @param  boolResult BoolResult
     * @return error code
     */
    public final long isEidCard(BoolResult boolResult)
    {
        return cardCore.checkAppValid(boolResult);
    }
    
    /**
     * queryFinancialCardInfo
     *
     * @param  financialCardInfo FinancialCardInfo
     * @return error code
     */
    public final long queryFinancialCardInfo(FinancialCardInfo financialCardInfo)
    {
        return cardCore.readFinancialCardInfo(financialCardInfo);
    }

    public final long bindReader(CardReader cardReader)
    {
        return cardCore.open(cardReader);
    }
    
    public final long close()
    {
        return cardCore.close(0);
    }
    
    public final long closeSession()
    {
        return cardCore.closeApp(0);
    }
    
    public final long lockCard()
    {
        return cardCore.lockCard(0);
    }
    
    public final long unlockCard()
    {
        return cardCore.unlockCard(0);
    }
    
    /**
     * readCert
     *
     * @param  byteResult ByteResult
     * @return error code
     */
    public final long readCert(ByteResult byteResult)
    {
        // Looks up the key container from the card's ability info, then reads the signing key's
        // data into byteResult. A failed ability query returns its own code, and an unrecognised
        // asymmetric type (null container) returns 3759407139.
        AbilityInfo abilityInfo = new AbilityInfo();
        long returnValue = queryAbility(abilityInfo);
        
        if (0 != returnValue)
        {
            return returnValue;
        }
        
        byte[] containerName = getContainerName(abilityInfo);
        if (null == containerName)
        {
            return 3759407139L;
        }
        
        return cardCore.readData(containerName, KeyUsage.TEID_SIGN, byteResult, 0);
    }
    
    /**
     * readCert
     *
     * @param  certInfo CertInfo
     * @return error code
     */
    public final long readCert(CertInfo certInfo)
    {
        // Same container lookup as the ByteResult overload, but fills a parsed CertInfo through
        // readCertificate; initSign and initVerify use this overload to get the serial number for
        // computeSm2Z.
        AbilityInfo abilityInfo = new AbilityInfo();
        long returnValue = queryAbility(abilityInfo);
        
        if (0 != returnValue)
        {
            return returnValue;
        }
        
        byte[] containerName = getContainerName(abilityInfo);
        if (null == containerName)
        {
            return 3759407139L;
        }
        
        return cardCore.readCertificate(containerName, KeyUsage.TEID_SIGN, certInfo);
    }
    
    /**
     * queryAbility
     *
     * @param  abilityInfo AbilityInfo
     * @return error code
     */
    public final long queryAbility(AbilityInfo abilityInfo)
    {
        return cardCore.getAbility(abilityInfo);
    }
    
    /**
     * queryAppInfo
     *
     * @param  appInfo AppInfo
     * @return error code
     */
    public final long queryAppInfo(AppInfo appInfo)
    {
        return cardCore.getAppInfo(appInfo);
    }
    
    /**
     * initVerify
     * 
     * @param  signResult SignResult
     * @param  hashDataFrom HashDataFrom
     * @param  signCert boolean
     * 
     * @return ERROR CODE
     */
    public final long initVerify(SignResult signResult, HashDataFrom hashDataFrom,
                               boolean signCert)
    {
        long returnValue;
        
        // If the application is not ready, the call returns here before the verify state is reset,
        // so a flow already in progress is left as it was.
        returnValue = cardCore.checkAppReady();
        
        if (0L != returnValue)
        {
            return returnValue;
        }
        
        // Cleared before validation, so even a rejected call abandons any verify flow in progress,
        // and verifySign refuses until a later initVerify succeeds.
        resetVerifyFlags();
        
        // An empty signature is rejected. EXTERNAL_AND_CARD is refused because verification always
        // hashes in software; the other hashDataFrom values pass but are not stored.
        if (null == signResult
            || null == signResult.alg
            || null == signResult.data || 0 == signResult.data.length
            || null == hashDataFrom || HashDataFrom.EXTERNAL_AND_CARD == hashDataFrom)
        {
            return 3759407109L;
        }
        
        // AUTO is not accepted here: the signature's own algorithm must name the hash, so for
        // example TEID_ALG_SM3_WITH_SM2 leads to SM3.
        SignAlg signAlg = signResult.alg;
        if (signAlg != SignAlg.TEID_ALG_SHA1_WITH_RSA &&
                signAlg != SignAlg.TEID_ALG_SHA256_WITH_RSA &&
                signAlg != SignAlg.TEID_ALG_SM3_WITH_SM2)
        {
            return 3759407109L;
        }  
        
        // Stored before the support check, so if the card does not offer the algorithm the
        // reference stays set while verifyStarted stays false.
        pendingSignResult = signResult;
        
        //提取Hash Alg
        SignAlgList signAlgList = new SignAlgList();
        // listSignAlgs returns non-zero when the card offers no usable pairing, so the loop below
        // only runs over a list with at least one entry.
        returnValue = listSignAlgs(signAlgList);
        if (0 != returnValue)
        {
            return returnValue;
        }
        
        HashAlg hashAlg = null;
        boolean isSha1Support = false;
        boolean isSha256Support = false;
        boolean isSm3Support = false;
        
        for (SignAlg supportedAlg : signAlgList.algList)
        {
            if (supportedAlg == SignAlg.TEID_ALG_SHA1_WITH_RSA)
            {
                isSha1Support = true;
            }
            else if (supportedAlg == SignAlg.TEID_ALG_SHA256_WITH_RSA)
            {
                isSha256Support = true;
            }
            else if (supportedAlg == SignAlg.TEID_ALG_SM3_WITH_SM2)
            {
                isSm3Support = true;
            }
        }
        
        // The requested algorithm maps to its hash only if the card lists it. For example, a
        // SHA-256 signature on a card whose list holds only TEID_ALG_SM3_WITH_SM2 leaves hashAlg
        // null and returns 3759407169.
        if (signAlg == SignAlg.TEID_ALG_SHA1_WITH_RSA && isSha1Support == true)
        {
            hashAlg = HashAlg.TEID_ALG_SHA1;
        }
        if (signAlg == SignAlg.TEID_ALG_SHA256_WITH_RSA && isSha256Support == true)
        {
            hashAlg = HashAlg.TEID_ALG_SHA256;
        }
        if (signAlg == SignAlg.TEID_ALG_SM3_WITH_SM2 && isSm3Support == true)
        {
            hashAlg = HashAlg.TEID_ALG_SM3;
        }
        
        if (hashAlg == null)
        {
            return 3759407169L;
        }
        
        // The one-element list only carries the choice into this.hashAlg, using the same steps as
        // initSign.
        HashAlgList hashAlgList = new HashAlgList();
        if (null == hashAlgList.algList)
        {
            hashAlgList.algList = new ArrayList<HashAlg>();
        }
        hashAlgList.algList.add(hashAlg);
        
        this.hashAlg = hashAlgList.algList.get(0);

        // For the SHA hashes, verifyStarted takes the hasher's init result, so a failed init makes
        // every updateVerify return 3759407175.
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
        {
            sha1Hasher = new Sha1Hasher();
            verifyStarted 
                = sha1Hasher.init();
        }
        else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
        {
            sha256Hasher = new Sha256Hasher();
            verifyStarted = sha256Hasher.init();
        }
        else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
        {
            // SM3 verification first hashes the value that computeSm2Z builds, so the final digest
            // covers that value followed by the message. Any failure in this block returns early
            // with verifyStarted still false.
            sm3Hasher = new Sm3Hasher();
            sm3Hasher.init();
            
            ByteResult byteResult = new ByteResult();
            CertInfo certInfo = new CertInfo();
            long ret = readCert(certInfo);
            if (0 != ret)
            {
                return ret;
            }
            // The certificate's serial string, converted by ApduUtil.toBytes, serves as the user
            // id placed in the seed.
            ret = computeSm2Z(ApduUtil.toBytes(certInfo.getSN()), byteResult);
            if (0 != ret)
            {
                return ret;
            }
            sm3Hasher.update(byteResult.data);
            verifyStarted = true;
        }

        return 0L;
    }
    
    /**
     * updateVerify
     *
     * @param  updateData byte array
     * @return valid ERROR CODE
     */
    public final long updateVerify(byte[] updateData)
    {
        long returnValue;
        
        returnValue = cardCore.checkAppReady();
        
        if (0L != returnValue)
        {
            return returnValue;
        }
        
        // Chunks are accepted only after a successful initVerify. Each chunk goes straight into
        // the active hasher, so splitting "abc" into "a" and "bc" gives the same digest as a
        // single call.
        if (!this.verifyStarted)
        {
            return 3759407175L;
        }
        
        // Null or empty chunks are refused with 3759407109 and do not count as data for
        // verifySign.
        if (null == updateData
            || 0 == updateData.length)
        {
            return 3759407109L;
        }
        
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
        {
            sha1Hasher.update(updateData);
            verifyDataUpdated = true;
        }
        else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
        {
            sha256Hasher.update(updateData);
            verifyDataUpdated = true;
        }
        else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
        {
            sm3Hasher.update(updateData);
            verifyDataUpdated = true;
        }
        
        return 0L;
    }
    
    /**
     * verifySign
     *
     * @param boolResult BoolResult
     * @return error code
     */
    public final long verifySign(BoolResult boolResult)
    {
        long returnValue = cardCore.checkAppReady();
        
        if (0L != returnValue)
        {
            return returnValue;
        }
        
        // At least one accepted updateVerify chunk is required. The verify flags are reset only on
        // paths that reach the end, so this return and the digest failures below leave the flow
        // open.
        if (!this.verifyDataUpdated)
        {
            return 3759407176L;
        }
        
        HashResult hashResult = new HashResult();
        
        // Builds the block to compare against. For SHA-1 it is the 15 prefix bytes followed by the
        // 20-byte digest, 35 bytes in all; for SHA-256 it is 19 bytes plus 32, giving 51.
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
        {
            byte[] hashResultValue;
            hashResultValue = sha1Hasher.digest();
            
            if (null == hashResultValue)
            {
                return 3759407110L;
            }
            
            byte[] outputData = new byte[15 + hashResultValue.length];
            
            System.arraycopy(sha1DigestPrefix, 0, outputData, 0, 15);
            System.arraycopy(hashResultValue, 0, outputData, 15, hashResultValue.length);
            
            hashResult.alg = HashAlg.TEID_ALG_SHA1;
            hashResult.data = new byte[outputData.length];
            System.arraycopy(outputData, 0, hashResult.data, 0, outputData.length);
            
            outputData = null;
            hashResultValue = null;
        }
        else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
        {
            byte[] hashResultValue;
            hashResultValue = sha256Hasher.digest();
            
            if (null == hashResultValue)
            {
                return 3759407110L;
            }
            
            byte[] outputData = new byte[19 + hashResultValue.length];
            
            System.arraycopy(sha256DigestPrefix, 0, outputData, 0, 19);
            System.arraycopy(hashResultValue, 0, outputData, 19, hashResultValue.length);
            
            hashResult.alg = HashAlg.TEID_ALG_SHA256;
            hashResult.data = new byte[outputData.length];
            System.arraycopy(outputData, 0, hashResult.data, 0, outputData.length);
            
            outputData = null;
            hashResultValue = null;
        }
        else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
        {
            // SM3 uses the bare 32-byte digest, written straight into hashResult.data with no
            // prefix.
            int hashOutputLength = hashOutputLength(this.hashAlg);
            
            hashResult.alg = HashAlg.TEID_ALG_SM3;
            hashResult.data = new byte[hashOutputLength];
            
            sm3Hasher.digest(hashResult.data);
        }
        
        // The length checks below require a 35-byte block and a 128-byte signature for SHA-1, 51
        // and 128 for SHA-256, and 32 and 64 for SM3. Any mismatch gives 3759407109, and the
        // verify flags are still reset at the end.
        if (null == hashResult.data 
            || hashResult.data.length <= 0 
            || null == hashResult.alg 
            || null == pendingSignResult
            || null == pendingSignResult.data
            || pendingSignResult.data.length <= 0 
            || null == boolResult)
        {
            returnValue = 3759407109L;
        }
        else if ((this.hashAlg == HashAlg.TEID_ALG_SHA1) && 
                (hashResult.data.length != 35))
        {
            returnValue = 3759407109L;
        }
        else if ((this.hashAlg == HashAlg.TEID_ALG_SHA1) && 
                (pendingSignResult.data.length != 128))
        {
            returnValue = 3759407109L;
        }
        else if ((this.hashAlg == HashAlg.TEID_ALG_SHA256) && 
                (hashResult.data.length != 51))
        {
            returnValue = 3759407109L;
        }
        else if ((this.hashAlg == HashAlg.TEID_ALG_SHA256) && 
                (pendingSignResult.data.length != 128))
        {
            returnValue = 3759407109L;
        }
        else if ((this.hashAlg == HashAlg.TEID_ALG_SM3) && 
                (hashResult.data.length != 32))
        {
            returnValue = 3759407109L;
        }
        else if ((this.hashAlg == HashAlg.TEID_ALG_SM3) && 
                (pendingSignResult.data.length != 64))
        {
            returnValue = 3759407109L;
        }
        else
        {
            // The container is looked up again here because it is not kept between calls; a failed
            // lookup leaves boolResult untouched and returns the error.
            AbilityInfo abilityInfo = new AbilityInfo();
            returnValue = queryAbility(abilityInfo);
            
            if (0 == returnValue)
            {
                byte[] containerName = getContainerName(abilityInfo);
                if (null == containerName)
                {
                    returnValue = 3759407139L;
                }
                else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
                {
                    // The card runs its public-key operation on the signature and writes the
                    // output into a 35-byte buffer, which is then split into prefix and digest and
                    // compared with the block built locally.
                    byte publicKeyCalc[] = new byte[35];
                    
                    returnValue = cardCore.publicKeyCalc(containerName, false, KeyUsage.TEID_SIGN, 
                            pendingSignResult.data, publicKeyCalc, 0);
                    /** 
                     * A 0x0008 status is reported as a failed verification, not as an error
                     */
                    if ((0xFFFF & returnValue) == 0x0008)
                    {
                        boolResult.result = false;
                        returnValue = 0L;
                    }
                    else if (0L == returnValue)
                    {
                        // The signature passes only if the first 15 output bytes equal the whole
                        // sha1DigestPrefix and bytes 15 to 34 equal the software digest. Any other
                        // non-zero card status is returned unchanged, with boolResult untouched.
                        byte[] publicKeyCalcPrefix = new byte[15];
                        
                        System.arraycopy(publicKeyCalc, 0, publicKeyCalcPrefix, 0, 15);
                        
                        boolean sha1prefixEqual = Arrays.equals(publicKeyCalcPrefix, sha1DigestPrefix);
                        
                        byte[] publicKeyCalcHashResultValue = new byte[20];
                        
                        System.arraycopy(publicKeyCalc, 15, publicKeyCalcHashResultValue, 0, 20);
                        
                        byte[] hashResultValue = new byte[20];
                        
                        System.arraycopy(hashResult.data, 15, hashResultValue, 0, 20);
                        
                        boolean sha1Equal = Arrays.equals(hashResultValue, publicKeyCalcHashResultValue);
                        boolResult.result = sha1prefixEqual && sha1Equal;
                        
                        hashResultValue = null;
                        publicKeyCalcHashResultValue = null;
                        publicKeyCalcPrefix = null;
                    }
                    publicKeyCalc = null;
                }
                else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
                {
                    // Same scheme for SHA-256 with a 51-byte buffer: a 19-byte prefix followed by
                    // a 32-byte digest.
                    byte publicKeyCalc[] = new byte[51];
                    Log2.logBytes("",pendingSignResult.data);
                    returnValue = cardCore.publicKeyCalc(containerName, false, KeyUsage.TEID_SIGN, 
                            pendingSignResult.data, publicKeyCalc, 0);
                    Log2.logValue("publicKeyCalc",returnValue);
                    
                    /** 
                     * A 0x0008 status is reported as a failed verification, not as an error
                     */
                    if ((0xFFFF & returnValue) == 0x0008)
                    {
                        boolResult.result = false;
                        returnValue = 0L;
                    }
                    else if (0L == returnValue)
                    {
                        Log2.logBytes("", publicKeyCalc);
                        byte[] publicKeyCalcPrefix = new byte[19];
                        
                        System.arraycopy(publicKeyCalc, 0, publicKeyCalcPrefix, 0, 19);
                        Log2.logBytes("", sha256DigestPrefix);
                        Log2.logBytes("SHA256_OID_out", publicKeyCalcPrefix);
                        boolean sha256prefixEqual = Arrays.equals(publicKeyCalcPrefix, sha256DigestPrefix);
                        
                        byte[] publicKeyCalcHashResultValue = new byte[32];
                        
                        // Bytes 19 to 50 of the card output form the digest part, compared with
                        // the same range of the locally built hashResult.data.
                        System.arraycopy(publicKeyCalc, 19, publicKeyCalcHashResultValue, 0, 32);
                        Log2.logBytes("", publicKeyCalcHashResultValue);
                        
                        byte[] hashResultValue = new byte[32];
                        Log2.logBytes("", hashResult.data);
                        System.arraycopy(hashResult.data, 19, hashResultValue, 0, 32);
                        Log2.logBytes("", hashResultValue);
                        
                        boolean sha256Equal = Arrays.equals(hashResultValue, publicKeyCalcHashResultValue);
                        boolResult.result = sha256prefixEqual && sha256Equal;
                        
                        hashResultValue = null;
                        publicKeyCalcHashResultValue = null;
                        publicKeyCalcPrefix = null;
                    }
                    publicKeyCalc = null;
                }
                else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
                {
                    Log2.logBytes("hashResult", hashResult.data);
                    Log2.logBytes("signResult", pendingSignResult.data);
                    
                    // For SM3 the card checks the signature itself: its 96-byte input is the
                    // 32-byte digest followed by the 64-byte signature, and the card's status
                    // alone decides the result.
                    byte total[] = new byte[96];
                    System.arraycopy(hashResult.data, 0, total, 0, 32);
                    System.arraycopy(pendingSignResult.data, 0, total, 32, 64);
                    Log2.logBytes("total", total);
                    returnValue = cardCore.publicKeyCalc(containerName, false, KeyUsage.TEID_SIGN, 
                            total, pendingSignResult.data, 0);
                    Log2.logValue("publicKeyCalc", returnValue);
                    
                    /** 
                     * 0x6988 and 0x6300 are reported as a failed verification, not as an error
                     */
                    if (((0xFFFF & returnValue) == 0x6988) || ((0xFFFF & returnValue) == 0x6300))
                    {
                        boolResult.result = false;
                        returnValue = 0L;
                    }
                    else if (0L != returnValue)
                    {
                        // Any other non-zero status sets the result to false and is also returned,
                        // so callers must check the return code before relying on boolResult.
                        boolResult.result = false;
                    }
                    else
                    {
                        boolResult.result = true;
                    }
                }
            }
        }
        
        // Verification ends here whatever the outcome, so another check needs a fresh initVerify.
        this.resetVerifyFlags();
        return returnValue;
    }
    
    /**
     * Builds the SM3 seed input for the signing key and returns it in byteResult after encoding
     * with DataEncoder. A null or empty user id is rejected with 3759407109.
     */
    private long computeSm2Z(byte[] userId, ByteResult byteResult)
    {
        if (null == userId
                || 0 == userId.length)
        {
            return 3759407109L;
        }
        
        final byte SM2_a[] = 
        {
            (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFE,
            (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
            (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
            (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
            (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
            (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
            (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
            (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFC 
        };
        
        final byte SM2_b[] = 
        {
            
        };
        
        final byte SM2_Gx[] = 
        {
        };
        
        final byte SM2_Gy[] = 
        {
        };
        
        // 2-byte bit length, user id, four 32-byte curve parameters and the 64-byte public key
        int totalLen = userId.length + 194;
        // Zero-filled, then laid out in this order: bit length, user id, SM2_a, SM2_b, SM2_Gx,
        // SM2_Gy, public key. For a 16-byte id, totalLen is 210 and the public key starts at
        // offset 146.
        byte total[] = new byte[totalLen];
        
        Arrays.fill(total, (byte) 0x00);
        // The bit length is stored big-endian in two bytes: a 16-byte id gives 128, stored as 0x00
        // 0x80. Only the low 16 bits are kept, so ids of 8192 bytes or more wrap around.
        int userIdBitLen = userId.length << 3;
        total[0] = (byte) (userIdBitLen >> 8);
        total[1] = (byte) (userIdBitLen);
        
        int index = 2;
        
        System.arraycopy(userId, 0, total, index, userId.length);
        index = userId.length + 2;
        
        System.arraycopy(SM2_a, 0, total, index, 32);
        index = index + 32;
        
        System.arraycopy(SM2_b, 0, total, index, 32);
        index = index + 32;
        
        System.arraycopy(SM2_Gx, 0, total, index, 32);
        index = index + 32;
        
        System.arraycopy(SM2_Gy, 0, total, index, 32);
        index = index + 32;
        
        long returnValue;
        
        // The public key is fetched only after the fixed part is laid out; an ability or container
        // failure returns without touching byteResult.
        CryptoInfo cryptoInfo = new CryptoInfo();
        
        AbilityInfo abilityInfo = new AbilityInfo();
        returnValue = queryAbility(abilityInfo);
        
        if (0 != returnValue)
        {
            return returnValue;
        }
        
        byte[] containerName = getContainerName(abilityInfo);
        if (null == containerName)
        {
            return 3759407139L;
        }
        
        // Reads the signing key's public key into cryptoInfo; the first 64 bytes of
        // cryptoInfo.publicKey fill the tail of total.
        returnValue = 
            cardCore.getPublicKey(containerName, KeyUsage.TEID_SIGN, cryptoInfo, 0);
        
        if (0 != returnValue)
        {
            return returnValue;
        }
        
        System.arraycopy(cryptoInfo.publicKey, 0, total, index, 64);
        
        byte hashResult[] = new byte[64];
        
        Arrays.fill(hashResult, (byte) 0x00);
        
        System.arraycopy(cryptoInfo.publicKey, 0, hashResult, 0, 64);
        // Any exception from DataEncoder.encode is reported as 3759407109, leaving byteResult.data
        // as it was.
        try
        {
        byteResult.data = DataEncoder.encode(total);
        }
        catch (Exception e)
        {
            return 3759407109L;
        }
        return 0;
    }
    
    /**
     * initSign
     *
     * @param  signAlg SignAlg
     * @param  hashDataFrom HashDataFrom
     * @param  signCert boolean
     * @return valid ERROR CODE
     */
    public final long initSign(SignAlg signAlg, HashDataFrom hashDataFrom,
                                  boolean signCert)
    {
        long returnValue;
        
        returnValue = cardCore.checkAppReady();
        
        if (0L != returnValue)
        {
            return returnValue;
        }
        
        // Unlike initVerify, only the two sign flags are cleared here; hashAlg and the hashers
        // keep their old values until a selection succeeds.
        signStarted = false;
        signDataUpdated = false;
        
        // TEID_ALG_AUTO is allowed for signing. EXTERNAL_AND_CARD is refused because signing
        // hashes the data in software.
        if (null == signAlg
            || null == hashDataFrom || HashDataFrom.EXTERNAL_AND_CARD == hashDataFrom)
        {
            return 3759407109L;
        }
        
        //提取Hash Alg
        SignAlgList signAlgList = new SignAlgList();
        returnValue = listSignAlgs(signAlgList);
        if (0 != returnValue)
        {
            return returnValue;
        }
        
        HashAlg hashAlg = null;
        boolean isSha1Support = false;
        boolean isSha256Support = false;
        boolean isSm3Support = false;
        
        // Records which of the three pairings the card lists. listSignAlgs fills either the SHA
        // pairings or the SM3 pairing, never both.
        for (SignAlg supportedAlg : signAlgList.algList)
        {
            if (supportedAlg == SignAlg.TEID_ALG_SHA1_WITH_RSA)
            {
                isSha1Support = true;
            }
            if (supportedAlg == SignAlg.TEID_ALG_SHA256_WITH_RSA)
            {
                isSha256Support = true;
            }
            if (supportedAlg == SignAlg.TEID_ALG_SM3_WITH_SM2)
            {
                isSm3Support = true;
            }
        }
        
        HashAlgList hashAlgList = new HashAlgList();
        if (null == hashAlgList.algList)
        {
            hashAlgList.algList = new ArrayList<HashAlg>();
        }
        
        //通过算法标识符判断HASH算法
        if (signAlg == SignAlg.TEID_ALG_AUTO)
        {
            // AUTO prefers SM3 when it is listed; otherwise the single listed SHA hash is used,
            // and when both are listed SHA-1 wins. For example, a list of SHA1_WITH_RSA and
            // SHA256_WITH_RSA gives SHA-1.
            if (isSm3Support == true)
            {
                hashAlg = HashAlg.TEID_ALG_SM3;
                hashAlgList.algList.add(hashAlg);
            }
            else if ((isSha1Support == true) && (isSha256Support != true))
            {
                hashAlg = HashAlg.TEID_ALG_SHA1;
                hashAlgList.algList.add(hashAlg);
            }
            else if ((isSha1Support != true) && (isSha256Support == true))
            {
                hashAlg = HashAlg.TEID_ALG_SHA256;
                hashAlgList.algList.add(hashAlg);
            }
            else
            {
                hashAlg = HashAlg.TEID_ALG_SHA1;
                hashAlgList.algList.add(hashAlg);
            }
        }
        else
        {
            // An explicit request must match a pairing the card lists; otherwise 3759407170 is
            // returned with signStarted still false.
            if (signAlg == SignAlg.TEID_ALG_SHA1_WITH_RSA && isSha1Support == true)
            {
                hashAlg = HashAlg.TEID_ALG_SHA1;
                hashAlgList.algList.add(hashAlg);
            }
            else if (signAlg == SignAlg.TEID_ALG_SHA256_WITH_RSA && isSha256Support == true)
            {
                hashAlg = HashAlg.TEID_ALG_SHA256;
                hashAlgList.algList.add(hashAlg);
            }
            else if (signAlg == SignAlg.TEID_ALG_SM3_WITH_SM2 && isSm3Support == true)
            {
                hashAlg = HashAlg.TEID_ALG_SM3;
                hashAlgList.algList.add(hashAlg);
            }
            else
            {
                return 3759407170L;
            }
        }
        
        // Exactly one algorithm was added on every path that reaches here, so get(0) is the
        // selection.
        this.hashAlg = hashAlgList.algList.get(0);

        // SM3 signing is seeded the same way as SM3 verification: the computeSm2Z value is hashed
        // before any message data, and any failure returns with signStarted false.
        if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
        {
            sm3Hasher = new Sm3Hasher();
            sm3Hasher.init();
            
            ByteResult byteResult = new ByteResult();
            CertInfo certInfo = new CertInfo();
            long ret = readCert(certInfo);
            if (0 != ret)
            {
                return ret;
            }
            ret = computeSm2Z(ApduUtil.toBytes(certInfo.getSN()), byteResult);
            if (0 != ret)
            {
                return ret;
            }
            sm3Hasher.update(byteResult.data);
            signStarted = true;
        }
        else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
        {
            // The SHA hashes rely on the init() result for signStarted, so a failed hasher init
            // makes updateSignData return 3759407173.
            sha1Hasher = new Sha1Hasher();
            signStarted 
                = sha1Hasher.init();
        }
        else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
        {
            sha256Hasher = new Sha256Hasher();
            signStarted = sha256Hasher.init();
        } 
        
        return 0L;
    }
    
    /**
     * updateSignData
     *
     * @param  updateData byte array
     * @return valid ERROR CODE
     */
    public final long updateSignData(byte[] updateData)
    {
        long returnValue;
        
        returnValue = cardCore.checkAppReady();
        
        if (0L != returnValue)
        {
            return returnValue;
        }
        
        // Chunks sent before a successful initSign return 3759407173. Accepted chunks are hashed
        // in order, and nothing goes to the card until finishSign.
        if (!this.signStarted)
        {
            return 3759407173L;
        }
        
        // Null or empty chunks return 3759407109 and do not count as data for finishSign.
        if (null == updateData
            || 0 == updateData.length)
        {
            return 3759407109L;
        }
        
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
        {
            sha1Hasher.update(updateData);
            signDataUpdated = true;
        }
        else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
        {
            sha256Hasher.update(updateData);
            signDataUpdated = true;
        }
        else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
        {
            sm3Hasher.update(updateData);
            signDataUpdated = true;
        }
        
        return 0L;
    }
    
    /**
     * finishSign
     *
     * @param signResult SignResult
     * @return valid ERROR CODE
     */
    public final long finishSign(SignResult signResult)
    {
        long returnValue = cardCore.checkAppReady();
        
        if (0L != returnValue)
        {
            return returnValue;
        }
        
        // At least one accepted chunk is required. This check and the other early returns before
        // the final reset leave the sign flags set.
        if (!this.signDataUpdated)
        {
            return 3759407174L;
        }
        
        if (null == signResult)
        {
            return 3759407109L;
        }
        
        HashResult hashResult = new HashResult();
        
        // fileInfo records the key type implied by the hash. It stays null if hashAlg matches none
        // of the three branches, which leads to 3759407109 below.
        FileInfo fileInfo = null;
        
        // Builds the 35-byte block that the card signs: 15 prefix bytes followed by the 20-byte
        // SHA-1 digest.
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
        {
            byte[] hashResultValue;
            hashResultValue = sha1Hasher.digest();
            Log2.logBytes("signFinal - hashResultDataSHA1", hashResultValue);
            if (null == hashResultValue)
            {
                return 3759407110L;
            }
            
            byte[] outputData = new byte[15 + hashResultValue.length];
            
            System.arraycopy(sha1DigestPrefix, 0, outputData, 0, 15);
            System.arraycopy(hashResultValue, 0, outputData, 15, hashResultValue.length);
            
            hashResult.alg = HashAlg.TEID_ALG_SHA1;
            hashResult.data = new byte[outputData.length];
            
            System.arraycopy(outputData, 0, hashResult.data, 0, outputData.length);
            
            outputData = null;
            hashResultValue = null;
            fileInfo = FileInfo.TEID_ALG_RSA1024;
        }
        else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
        {
            byte[] hashResultValue;
            hashResultValue = sha256Hasher.digest();
            Log2.logBytes("signFinal - hashResultDataSHA256", hashResultValue);
            if (null == hashResultValue)
            {
                return 3759407110L;
            }
            
            // Same layout for SHA-256: 19 prefix bytes plus 32 digest bytes, giving 51.
            byte[] outputData = new byte[19 + hashResultValue.length];
            
            System.arraycopy(sha256DigestPrefix, 0, outputData, 0, 19);
            System.arraycopy(hashResultValue, 0, outputData, 19, hashResultValue.length);
            
            hashResult.alg = HashAlg.TEID_ALG_SHA256;
            hashResult.data = new byte[outputData.length];
            
            System.arraycopy(outputData, 0, hashResult.data, 0, outputData.length);
            
            outputData = null;
            hashResultValue = null;
            fileInfo = FileInfo.TEID_ALG_RSA1024;
        }
        else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
        {
            // SM3 signs the bare 32-byte digest, which already covers the computeSm2Z value that
            // initSign fed in.
            int hashOutputLength = hashOutputLength(this.hashAlg);
            
            hashResult.alg = HashAlg.TEID_ALG_SM3;
            hashResult.data = new byte[hashOutputLength];
            
            sm3Hasher.digest(hashResult.data);
            fileInfo = FileInfo.TEID_ALG_SM2;
        }
        
        // The block length must be 35 for SHA-1, 51 for SHA-256 and 32 for SM3; any mismatch gives
        // 3759407109 without calling the card.
        if (null == fileInfo || null == hashResult.data 
            || hashResult.data.length <= 0 
            || null == hashResult.alg 
            || null == signResult)
        {
            returnValue = 3759407109L;
        }
        else if ((this.hashAlg == HashAlg.TEID_ALG_SHA1) && 
                (hashResult.data.length != 35))
        {
            returnValue = 3759407109L;
        }
        
        else if ((this.hashAlg == HashAlg.TEID_ALG_SHA256) && 
                (hashResult.data.length != 51))
        {
            returnValue = 3759407109L;
        }
        else if ((this.hashAlg == HashAlg.TEID_ALG_SM3) && 
                (hashResult.data.length != 32))
        {
            returnValue = 3759407109L;
        }
        else
        {
            AbilityInfo abilityInfo = new AbilityInfo();
            returnValue = queryAbility(abilityInfo);
            
            if (0 == returnValue)
            {
                byte[] containerName = getContainerName(abilityInfo);
                if (null == containerName)
                {
                    returnValue = 3759407139L;
                }
                else
                {
                    // signResult receives the algorithm used and a buffer sized by
                    // signOutputLength, 128 bytes for both RSA pairings and 64 for SM3; the buffer
                    // is passed to privateKeySign as its output array.
                    if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
                    {
                        signResult.alg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
                        signResult.data = new byte[signOutputLength(signResult.alg)];
                    }
                    else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
                    {
                        signResult.alg = SignAlg.TEID_ALG_SHA256_WITH_RSA;
                        signResult.data = new byte[signOutputLength(signResult.alg)];
                    }
                    else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
                    {
                        signResult.alg = SignAlg.TEID_ALG_SM3_WITH_SM2;
                        signResult.data = new byte[signOutputLength(signResult.alg)];
                    }
                    Log2.logBytes("privateKeySign - container", containerName);
                    Log2.logBytes("privateKeySign - hashResult", hashResult.data);
                    Log2.logBytes("privateKeySign - signResult", signResult.data);
                    // The card's status is returned as is. A failed signature still leaves
                    // signResult.alg set and its data buffer allocated.
                    returnValue = cardCore.privateKeySign(containerName, true, 
                            KeyUsage.TEID_SIGN, hashResult.data, signResult.data, 0);
                }
            }
        }
        
        // Reached on every path past the signResult check, so after this point the sign flow needs
        // a new initSign.
        this.resetSignFlags();
        return returnValue;
    }
    
    /**
     * getPinLenRange
     *
     * @param  pinLenRange PinLenRange
     * @return valid ERROR CODE
     */
    public final long getPinLenRange(PinLenRange pinLenRange)
    {
        return cardCore.getPinLengthRange(pinLenRange, 0);
    }
    
    /**
     * verifyUserPin
     *
     * @param  pin        user PIN code
     * 
     * @return valid ERROR CODE
     */
    public final long verifyUserPin(String pin, PinResult pinResult)
    {
        // Always targets the user PIN role; the facade's status is returned unchanged.
        return cardCore.verifyPin(PinRef.TEID_ROLE_USER, pin, pinResult, 0);
    }
    
    /**
     * resetCache
     *
     * @return valid ERROR CODE
     */
    public final long resetCache()
    {
        return cardCore.resetCache();
    }
    
    /**
     * changeUserPin
     *
     * @param  oldPin      user old PIN code
     * @param  newPin      user new PIN code
     * @param  pinResult   ReTryError
     * 
     * @return valid ErrorCode
     */
    public final long changeUserPin(String oldPin, String newPin, PinResult pinResult)
    {
        return cardCore.changePin(PinRef.TEID_ROLE_USER, oldPin, newPin, pinResult, 0);
    }
    
    /**
     * generateRandom
     *
     * @param  randLen      RandomLen
     * @param  byteResult   ByteResult
     * 
     * @return valid ErrorCode
     */
    public final long generateRandom(RandomLen randLen, ByteResult byteResult)
    {
        return cardCore.generateRandom(randLen, byteResult, 0);
    }
    
    /**
     * listHashAlgs
     *
     * @param hashAlgList HashAlgList
     * @return error code
     */
    public final long listHashAlgs(HashAlgList hashAlgList)
    {
        if (null == hashAlgList)
        {
            return 3759407109L;
        }
        AbilityInfo abilityInfo = new AbilityInfo();
        
        long returnValue;
        
        returnValue = queryAbility(abilityInfo);
        
        if (0 != returnValue)
        {
            return returnValue;
        }
        
        // Works on the caller's object: existing entries are cleared and the list reused, or a new
        // ArrayList is created when algList is null.
        HashAlgList tempList = hashAlgList;
        
        if (null != tempList.algList)
        {
            tempList.algList.clear();
        }
        else
        {
            tempList.algList = new ArrayList<HashAlg>();
        }
        
        // Each flag is tested as a bit mask, in the order SHA-1, SHA-256, SM3. A hashItems value
        // with the SHA-1 and SM3 bits set yields [SHA1, SM3].
        if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA1.value()) 
                == HashItemFlag.TEID_SHA1.value())
        {
            tempList.algList.add(HashAlg.TEID_ALG_SHA1);
        }
        
        
        if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA256.value()) 
                == HashItemFlag.TEID_SHA256.value())
        {
            tempList.algList.add(HashAlg.TEID_ALG_SHA256);
        }
        
        
        if ((abilityInfo.hashItems & HashItemFlag.TEID_SM3.value()) 
                == HashItemFlag.TEID_SM3.value())
        {
            tempList.algList.add(HashAlg.TEID_ALG_SM3);
        }
        
        // An empty result returns 3759407177, and the caller's list is left cleared.
        if (0 < tempList.algList.size())
        {
            return 0L;
        }
        else
        {
            return 3759407177L;
        }
        
    }
    
    /**
     * listSignAlgs
     *
     * @param signAlgList SignAlgList
     * @return error code
     */
    public final long listSignAlgs(SignAlgList signAlgList)
    {
        if (null == signAlgList)
        {
            return 3759407109L;
        }
        
        AbilityInfo abilityInfo = new AbilityInfo();
        
        long returnValue;
        
        returnValue = queryAbility(abilityInfo);
        
        if (0 != returnValue)
        {
            return returnValue;
        }
        
        SignAlgList tempList = signAlgList;
        
        if (null != tempList.algList)
        {
            tempList.algList.clear();
        }
        else
        {
            tempList.algList = new ArrayList<SignAlg>();
        }
        
        // Default and RSA key types offer only RSA pairings, one for each listed SHA hash; SM2
        // offers only SM3_WITH_SM2. For example, an RSA card with both SHA bits set gets
        // [SHA1_WITH_RSA, SHA256_WITH_RSA].
        if (AsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.value() == abilityInfo.shUserAsymAlgType
            || AsymAlgType.TEID_USER_ASYM_ALG_RSA.value() == abilityInfo.shUserAsymAlgType)
        {
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA1.value()) 
                == HashItemFlag.TEID_SHA1.value())
            {
                tempList.algList.add(SignAlg.TEID_ALG_SHA1_WITH_RSA);
            }
            
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SHA256.value()) 
                == HashItemFlag.TEID_SHA256.value())
            {
                tempList.algList.add(SignAlg.TEID_ALG_SHA256_WITH_RSA);
            }
            
            if (0 < tempList.algList.size())
            {
                return 0L;
            }
        }
        else if (AsymAlgType.TEID_USER_ASYM_ALG_SM2.value() == abilityInfo.shUserAsymAlgType)
        {
            if ((abilityInfo.hashItems & HashItemFlag.TEID_SM3.value()) 
                == HashItemFlag.TEID_SM3.value())
            {
                tempList.algList.add(SignAlg.TEID_ALG_SM3_WITH_SM2);
                return 0L;
            }
        }
        
        // Reached for an unknown key type, an RSA type with no SHA bit, or SM2 without the SM3
        // bit; algList is left empty.
        return 3759407184L;
    }
    
    
    /**
     * initHash
     *
     * @param  hashAlg  HashAlg
     * @param  hashDataFrom HashDataFrom
     * 
     * @return ERROR CODE
     */
    public final long initHash(HashAlg hashAlg, HashDataFrom hashDataFrom)
    {
        long returnValue;
        
        returnValue = cardCore.checkAppReady();
        
        if (0L != returnValue)
        {
            return returnValue;
        }
        
        // Reset before validation, so even a rejected call ends any hash flow in progress.
        resetHashState();
        
        if (null == hashAlg
            || null == hashDataFrom)
        {
            return 3759407109L;
        }
        
        HashAlg tempAlg = hashAlg;
        // Any value other than AUTO and the three concrete algorithms is refused with 3759407109.
        boolean algCheck = (tempAlg == HashAlg.TEID_ALG_AUTO
                || tempAlg == HashAlg.TEID_ALG_SHA1
                || tempAlg == HashAlg.TEID_ALG_SHA256
                || tempAlg == HashAlg.TEID_ALG_SM3);
        
        if (!algCheck)
        {
            return 3759407109L;
        }
        
        //HASH算法与设备属性的关系
        HashAlgList hashAlgList = new HashAlgList();
        // Unlike initSign and initVerify, the choice here is based on the hash bits alone,
        // whatever the card's asymmetric key type.
        returnValue = listHashAlgs(hashAlgList);
        if (0 != returnValue)
        {
            return returnValue;
        }
        
        boolean isSha1Support = false;
        boolean isSha256Support = false;
        boolean isSm3Support = false;
        for (HashAlg alg : hashAlgList.algList)
        {
            if (alg == HashAlg.TEID_ALG_SHA1)
            {
                isSha1Support = true;
            }
            else if (alg == HashAlg.TEID_ALG_SHA256)
            {
                isSha256Support = true; 
            }
            else if (alg == HashAlg.TEID_ALG_SM3)
            {
                isSm3Support = true;
            }
        }
        
        if (!isSha1Support && !isSha256Support && !isSm3Support)
        {
            return 3759407169L;
        }
        
        hashAlgList = new HashAlgList();
        if (null == hashAlgList.algList)
        {
            hashAlgList.algList = new ArrayList<HashAlg>();
        }
        
        // AUTO uses the same preference as initSign: SM3 if listed, else the only listed SHA hash,
        // else SHA-1 when both are listed. An explicit algorithm must appear in the card's list or
        // 3759407169 is returned.
        if (HashAlg.TEID_ALG_AUTO == hashAlg)
        {
            if (isSm3Support)
            {
                hashAlgList.algList.add(HashAlg.TEID_ALG_SM3);
            }
            else if (isSha1Support && !isSha256Support)
            {
                hashAlgList.algList.add(HashAlg.TEID_ALG_SHA1);
            }
            else if (!isSha1Support && isSha256Support)
            {
                hashAlgList.algList.add(HashAlg.TEID_ALG_SHA256);
            }
            else
            {
                hashAlgList.algList.add(HashAlg.TEID_ALG_SHA1);
            }
        }
        else if (HashAlg.TEID_ALG_SHA1 == hashAlg)
        {
            if (isSha1Support)
            {
                hashAlgList.algList.add(HashAlg.TEID_ALG_SHA1);
            }
            else
            {
                return 3759407169L;
            }
        }
        else if (HashAlg.TEID_ALG_SHA256 == hashAlg)
        {
            if (isSha256Support)
            {
                hashAlgList.algList.add(HashAlg.TEID_ALG_SHA256);
            }
            else
            {
                return 3759407169L;
            }
        }
        else if (HashAlg.TEID_ALG_SM3 == hashAlg)
        {
            if (isSm3Support)
            {
                hashAlgList.algList.add(HashAlg.TEID_ALG_SM3);
            }
            else
            {
                return 3759407169L;
            }
        }
        
        this.hashAlg = hashAlgList.algList.get(0);
        this.hashDataFrom = hashDataFrom;
        
        // EXTERNAL_AND_CARD hands hashing to the card through cardCore.initHash and sets
        // hashStarted only if that call succeeds; no software hasher is created.
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom)
        {
            this.externalData = null;
            returnValue = cardCore.initHash(this.hashAlg, 12288);
            
            if (0 != returnValue)
            {
                return returnValue;
            }
            hashStarted = true;
        }
        else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
        {
            // The other data sources hash in software. SM3 here starts with no seed, unlike the
            // sign and verify flows.
            sha1Hasher = new Sha1Hasher();
            hashStarted 
                = sha1Hasher.init();
        }
        else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
        {
            sha256Hasher = new Sha256Hasher();
            hashStarted = sha256Hasher.init();
        }
        else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
        {
            sm3Hasher = new Sm3Hasher();
            sm3Hasher.init();
            
            hashStarted = true;
        }    
        
        return 0L;
    }
    
    /**
     * updateHash
     * 
     * @param  updateData byte array
     * 
     * @return ERROR CODE
     */
    public final long updateHash(byte[] updateData)
    {
        long returnValue;
        
        returnValue = cardCore.checkAppReady();
        
        if (0L != returnValue)
        {
            return returnValue;
        }
        
        // Updates before a successful initHash return 3759407171.
        if (!this.hashStarted)
        {
            return 3759407171L;
        }
        
        if (null == updateData
            || 0 == updateData.length)
        {
            return 3759407109L;
        }
        
        // Card mode keeps one chunk in reserve: each call first sends the previous chunk with
        // computeHash, then stores a copy of the new one. With chunks A, B and C, computeHash
        // receives A and then B, and finishHash passes C to computeHashResult.
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom)
        {
            if (null != externalData)
            {
                // If sending the previous chunk fails, the new chunk is not stored and the old one
                // stays pending.
                returnValue = cardCore.computeHash(hashAlg, externalData);
                
                if (0 != returnValue)
                {
                    return returnValue;
                }
            }
            
            // A copy is taken so that later changes to the caller's array do not alter what is
            // sent to the card.
            externalData = new byte[updateData.length];
            System.arraycopy(updateData, 0, externalData, 0, updateData.length);
            hashDataUpdated = true;
        }
        else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
        {
            sha1Hasher.update(updateData);
            hashDataUpdated = true;
        }
        else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
        {
            sha256Hasher.update(updateData);
            hashDataUpdated = true;
        }
        else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
        {
            sm3Hasher.update(updateData);
            hashDataUpdated = true;
        }
        
        return 0L;
    }
    
    /**
     * finishHash
     * 
     * @param  hashResult HashResult
     * 
     * @return ERROR CODE
     */
    public final long finishHash(HashResult hashResult)
    {
        long returnValue;
        
        returnValue = cardCore.checkAppReady();
        
        if (0L != returnValue)
        {
            return returnValue;
        }
        
        // At least one accepted updateHash chunk is required, otherwise 3759407172 is returned.
        if (!this.hashDataUpdated)
        {
            return 3759407172L;
        }
        
        if (null == hashResult)
        {
            return 3759407109L;
        }
        
        // hashOutputLength gives 20 bytes for SHA-1 and 32 for SHA-256 and SM3.
        int hashOutputLength = hashOutputLength(this.hashAlg);
        hashResult.alg = this.hashAlg;
        
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom)
        {
            ByteResult cardHashResult = new ByteResult();
            
            cardHashResult.data = new byte[hashOutputLength];
            
            // The reserved last chunk goes to the card with the final call, and the first
            // hashOutputLength bytes of the card's result are copied into hashResult.data.
            returnValue = cardCore.computeHashResult(hashAlg, externalData, cardHashResult);
            
            if (0 != returnValue)
            {
                return returnValue;
            }
            
            hashResult.data = new byte[hashOutputLength];
            System.arraycopy(cardHashResult.data, 0, hashResult.data, 0, hashOutputLength);
        }
        else
        {
            // Software digests are copied into a buffer of hashOutputLength bytes; unlike in
            // finishSign, no prefix is added.
            hashResult.data = new byte[hashOutputLength];
            
            if (HashAlg.TEID_ALG_SHA1 == this.hashAlg)
            {
                byte hashResultValue[] = sha1Hasher.digest();
                System.arraycopy(hashResultValue, 0, hashResult.data, 0, hashResultValue.length);
                hashResultValue = null;
            }
            else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg)
            {
                byte hashResultValue[] = sha256Hasher.digest();
                System.arraycopy(hashResultValue, 0, hashResult.data, 0, hashResultValue.length);
                hashResultValue = null;
            }
            else if (HashAlg.TEID_ALG_SM3 == this.hashAlg)
            {
                sm3Hasher.digest(hashResult.data);
            }
        }
        
        // Only the success path resets the hash state; a card error returned above leaves the flow
        // started.
        resetHashState();
        return 0L;
    }
    
    /**
     * Returns 0 for AUTO or any other value outside the three cases. A null argument makes the
     * enum switch throw NullPointerException.
     */
    private static int hashOutputLength(HashAlg hashAlg)
    {
        int hashOutputLength = 0;
        switch (hashAlg)
        {
            case TEID_ALG_SHA1:
                hashOutputLength = 20;
                break;
            case TEID_ALG_SHA256:
                hashOutputLength = 32;
                break;
            case TEID_ALG_SM3:
                hashOutputLength = 32;
                break;
        }
        return hashOutputLength;
    }
    
    /**
     * Defaults to 128 bytes for any algorithm other than SM3_WITH_SM2, which is the only case that
     * gives 64.
     */
    private static int signOutputLength(SignAlg signAlg)
    {
        int signOutputLength = 128;
        switch (signAlg)
        {
            case TEID_ALG_SHA1_WITH_RSA:
            case TEID_ALG_SHA256_WITH_RSA:
                signOutputLength = 128;
                break;
            case TEID_ALG_SM3_WITH_SM2:
                signOutputLength = 64;
                break;
        }
        return signOutputLength;
    }
    
    /**
     * getCardStatus
     *
     * @return error code
     */
    public final long getCardStatus()
    {
        // Runs the same readiness check that every flow method performs first.
        return cardCore.checkAppReady();
    }
    
    /**
     * resetCard
     *
     * @return error code
     */
    public final long resetCard()
    {
        return cardCore.resetCard(0);
    }
    
    /**
     * readCardNumber
     *
     * @param  stringResult StringResult
     * @return error code
     */
    public final long readCardNumber(StringResult stringResult)
    {
        return cardCore.readCardNumber(stringResult, 0);
    }
    
    /**
     * Maps the card's asymmetric key type to the container name used in card calls. Any other type
     * gives null, which callers turn into 3759407139.
     */
    private static byte[] getContainerName(AbilityInfo abilityInfo)
    {
        byte[] containerName = null;

        if (AsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.value() == abilityInfo.shUserAsymAlgType
            || AsymAlgType.TEID_USER_ASYM_ALG_RSA.value() == abilityInfo.shUserAsymAlgType)
        {
            containerName = "".getBytes();
        }
        else if (AsymAlgType.TEID_USER_ASYM_ALG_SM2.value() == abilityInfo.shUserAsymAlgType)
        {
            if (FileSystemVer.TEID_FS_101.value() == abilityInfo.shFileSystemVer)
            {
                containerName = "".getBytes();
            }
            else
            {
                containerName = "".getBytes();
            }
        }
        
        return containerName;
    }

}
