/*
 * Holds the result codes as `long` constants and turns any code into a Chinese description. A full
 * code puts a layer base in bits 16 to 31 and a result code in the low 16 bits. That low part is
 * either a generic code (0x01 to 0x55) or a card status word (0x6282 to 0x9403).
 * getErrorDescription splits the code into these two halves. It asks getLayerDescription for the
 * layer name, then picks the text for the low half from a chained conditional. The class keeps no
 * state; every member is static, so the methods can be called from any thread without setup.
 */
package cn.telvotec.defines;

/**
 * 错误码类
 *
 */
public class ErrorCode {
    /**
     * 结果码中，低16 bit以上为层，例如卡片应用层；低16 bit为层内结果码，具体含义请参见各层说明
     */
    public static final long ERR_BASE_CARD = 0xE0100000L;   /*卡片应用层*/
    /**
     * Each base sets only bits 16 to 31, so adding a low 16-bit result code gives a full code. For
     * example, ERR_BASE_CONTEXT plus ERR_NOT_INIT gives 0xE0110015, which getErrorDescription
     * reads back as this layer with "未完成初始化".
     */
    public static final long ERR_BASE_CONTEXT = 0xE0110000L;   /*应用上下文环境层*/
    /**
     * getLayerDescription compares with ==, so a code gets a layer name only when its high half
     * equals one of these six bases exactly.
     */
    public static final long ERR_BASE_UAI = 0xE0120000L;   /*统一应用接口层*/
    /**
     * No base here is 0, so a low code passed on its own, such as ERR_PIN_FAILED, has no layer and
     * is printed only as a decimal number.
     */
    public static final long ERR_BASE_CARDDEVICE = 0xE0130000L;   /*卡设备层*/
    /**
     * Worked example: 0xE0140039 splits into this base and 0x39, which gives "eID层错误 ： PIN校验失败".
     */
    public static final long ERR_BASE_EID = 0xE0140000L;   /*eID层错误*/
    /**
     * Codes under this base are the one case whose low half gets no text. getErrorDescription
     * prints that half as a decimal number right after the layer name.
     */
    public static final long ERR_BASE_USER = 0xE0150000L;   /*用户层错误*/
    /**
     * 成功
     */
    public static final long ERR_SUCCESS = (long) 0x00000000;

    /**
     * 未知错误
     */
    public static final long ERR_UNKNOWN = (long) 0x00000001;

    /**
     * 不支持的接口调用
     */
    public static final long ERR_NOT_SUPPORT = (long) 0x00000002;

    /**
     * 不合法的卡句柄
     */
    public static final long ERR_BAD_CARD_OBJ = (long) 0x00000003;

    /**
     * 不合法的设备句柄
     */
    public static final long ERR_BAD_CARDDEV_OBJ = (long) 0x00000004;

    /**
     * 非法参数
     */
    public static final long ERR_INVALID_PARAM = (long) 0x00000005;

    /**
     * 输入长度非法
     */
    public static final long ERR_BAD_LEN = (long) 0x00000006;

    /**
     * 算法不支持
     */
    public static final long ERR_BAD_ALG = (long) 0x00000007;

    /**
     * 填充错误
     */
    public static final long ERR_BAD_PADDING = (long) 0x00000008;

    /**
     * 初始化向量错误
     */
    public static final long ERR_BAD_IV = (long) 0x00000009;

    /**
     * 密钥错误
     */
    public static final long ERR_BAD_KEY = (long) 0x0000000A;

    /**
     * 对称算法模式不支持
     */
    public static final long ERR_BAD_MODE = (long) 0x0000000B;

    /**
     * 角色错误
     */
    public static final long ERR_BAD_ROLE = (long) 0x0000000C;

    /**
     * 文件标识非法
     */
    public static final long ERR_BAD_FILE_ID = (long) 0x0000000D;

    /**
     * 目录名称非法
     */
    public static final long ERR_BAD_DIR_NAME = (long) 0x0000000E;

    /**
     * 文件已存在
     */
    public static final long ERR_FILE_EXIST = (long) 0x0000000F;

    /**
     * 文件不存在
     */
    public static final long ERR_FILE_NOT_EXIST = (long) 0x00000010;

    /**
     * 密钥尺寸（类型）不一致
     */
    public static final long ERR_BAD_KEY_TYPE = (long) 0x00000011;

    /**
     * 指定容器已存在
     */
    public static final long ERR_CONTAINER_EXIST = (long) 0x00000012;

    /**
     * 指定容器不存在
     */
    public static final long ERR_CONTAINER_NOT_EXIST = (long) 0x00000013;

    /**
     * 指定容器无效
     */
    public static final long ERR_INVALID_CONTAINER = (long) 0x00000014;

    /**
     * 未完成初始化
     */
    public static final long ERR_NOT_INIT = (long) 0x00000015;

    /**
     * 枚举设备失败
     */
    public static final long ERR_LIST_DEV = (long) 0x00000016;

    /**
     * 不合法的设备句柄
     */
    public static final long ERR_DEV_HANDLE = (long) 0x00000017;

    /**
     * 不合法的设备名
     */
    public static final long ERR_DEV_NAME = (long) 0x00000018;

    /**
     * 无法找到设备
     */
    public static final long ERR_NO_DEV = (long) 0x00000019;

    /**
     * 无法打开设备
     */
    public static final long ERR_DEVICE_OPEN = (long) 0x0000001A;

    /**
     * 加载函数地址错误
     */
    public static final long ERR_FUNC_ADDRESS = (long) 0x0000001B;

    /**
     * 没有足够的内存
     */
    public static final long ERR_NO_MEMORY = (long) 0x0000001C;

    /**
     * PIN码长度错误
     */
    public static final long ERR_BAD_PIN_LEN = (long) 0x0000001D;

    /**
     * 文件偏移错误
     */
    public static final long ERR_BAD_FILE_OFFSET = (long) 0x0000001E;

    /**
     * 会话密钥索引错误
     */
    public static final long ERR_SESSION_INDEX = (long) 0x0000001F;

    /**
     * 用户已取消
     */
    public static final long ERR_USER_CANCEL = (long) 0x00000020;

    /**
     * 打开互斥错误
     */
    public static final long ERR_OPEN_MUTEX = (long) 0x00000021;

    /**
     * 无法找到已打开的设备
     */
    public static final long ERR_NO_OPEN_DEV = (long) 0x00000022;

    /**
     * 未找到能力文件
     */
    public static final long ERR_NO_ABILITY_DATA = (long) 0x00000023;

    /**
     * 设备名错误
     */
    public static final long ERR_BAD_CARD_NAME = (long) 0x00000024;

    /**
     * 文件系统错误
     */
    public static final long ERR_BAD_FILESYSTEM = (long) 0x00000025;

    /**
     * 指定的算法与密钥类型不匹配
     */
    public static final long ERR_KEYTYPE_NO_SUITE = (long) 0x00000026;

    /**
     * 不允许插入多个设备
     */
    public static final long ERR_MULTI_DEVICE = (long) 0x00000027;

    /**
     * 计算错误
     */
    public static final long ERR_CALC = (long) 0x00000028;

    /**
     * 没有绑定SN
     */
    public static final long ERR_NO_SN_BIND = (long) 0x00000029;

    /**
     * 设备错误
     */
    public static final long ERR_DEV_DISABLE = (long) 0x00000030;

    /**
     * 读取HashMap错误
     */
    public static final long ERROR_READ_HASHMAP_FAILED = (long) 0x00000031;

    /**
     * 读取eID号错误
     */
    public static final long ERROR_READ_EID_NUM_FAILED = (long) 0x00000032;

    /**
     * 填充类型错误
     */
    public static final long ERROR_PADDING_TYPE = (long) 0x00000033;

    /**
     * 填充数据长度错误
     */
    public static final long ERROR_PADDING_DATA_LENGTH = (long) 0x00000034;

    /**
     * 反填充数据错误
     */
    public static final long ERROR_UNPADDING_DATA = (long) 0x00000035;

    /**
     * 设备未打开
     */
    public static final long ERR_DEV_NOT_OPEN = (long) 0x00000036;

    /**
     * 设备打开失败
     */
    public static final long ERR_DEV_OPEN_FAILED = (long) 0x00000037;

    /**
     * eID卡已被锁定
     */
    public static final long ERR_CARD_LOCK = (long) 0x00000038;

    /**
     * PIN校验失败
     */
    public static final long ERR_PIN_FAILED = (long) 0x00000039;

    /**
     * 不是eID卡错误
     */
    public static final long ERR_NOT_EID_CARD = (long) 0x00000040;

    /**
     * 指定的Hash算法不支持
     */
    public static final long ERR_HASH_ALG_NOT_SUPPORTED = (long) 0x00000041;

    /**
     * 指定的非对称算法不支持
     */
    public static final long ERR_ASYM_ALG_NOT_SUPPORTED = (long) 0x00000042;

    /**
     * Hash未init
     */
    public static final long ERR_HASH_NOT_INIT = (long) 0x00000043;

    /**
     * Hash未update
     */
    public static final long ERR_HASH_NOT_UPDATE = (long) 0x00000044;

    /**
     * 签名未init
     */
    public static final long ERR_SIGN_NOT_INIT = (long) 0x00000045;

    /**
     * 签名未update
     */
    public static final long ERR_SIGN_NOT_UPDATE = (long) 0x00000046;

    /**
     * 验签未init
     */
    public static final long ERR_VERIFY_NOT_INIT = (long) 0x00000047;

    /**
     * 验签未update
     */
    public static final long ERR_VERIFY_NOT_UPDATE = (long) 0x00000048;

    /**
     * 未找到支持的Hash算法
     */
    public static final long ERR_NOT_FOUND_SUPPORTED_HASH_ALG = (long) 0x00000049;

    /**
     * 未找到支持的签名算法
     */
    public static final long ERR_NOT_FOUND_SUPPORTED_SIGN_ALG = (long) 0x00000050;

    /**
     * 应用专用信息对象未初始化
     */
    public static final long ERR_INVALID_APP_INFO = (long) 0x00000051;

    /**
     * 不支持的随机数长度
     */
    public static final long ERR_NOT_SUPPORTED_RANDOM_LEN = (long) 0x00000052;

    /**
     * 解析证书原始数据失败
     */
    public static final long ERR_PARSE_CERT_RAW_DATA_FAILED = (long) 0x00000053;

    /**
     * 证书ISSUERDN信息不完整
     */
    public static final long ERR_CERT_ISSUERDN_NOT_INTACT = (long) 0x00000054;

    /**
     * 证书SUBJECTDN信息不完整
     */
    public static final long ERR_CERT_SUBJECTDN_NOT_INTACT = (long) 0x00000055;


    /*****  EID 卡错误码 *******/

    /**
     * 卡片返回的状态字
     * 63CX:X指示剩余可尝试次数
     */
    public static final long ERR_FILE_SHORT = (long) 0x6282;   /*文件长度小于Le*/
    /**
     * These status words fit in the low 16 bits, so they get a description only when combined with
     * a layer base other than the user one. 0x6283 on its own has base 0 and comes back as "结果码 ：
     * 25219".
     */
    public static final long ERR_FILE_INVALID = (long) 0x6283;   /*选择文件无效*/
    public static final long ERR_FCI_P2_INVALID = (long) 0x6284;   /*FCI 格式与P2 指定的不符*/
    /**
     * The mask test for 63CX in getErrorDescription matches any low half that has every bit of
     * 0x63C0 set. 0x6300 lacks the 0xC0 bits, so it misses that test and reaches its own exact
     * entry.
     */
    public static final long ERR_NODATA_OR_INVALID = (long) 0x6300;   /*无数据或导入的数据无效*/
    public static final long ERR_MEMORY = (long) 0x6581;   /*内存错误*/
    /**
     * getErrorDescription repeats each of these values as a literal rather than using the
     * constant. Changing a value here leaves its description keyed to the old number until that
     * literal is changed too.
     */
    public static final long ERR_LC_OR_LE = (long) 0x6700;   /*Lc 或Le 有错*/
    public static final long ERR_SAFE_MSG_NOT_SUPPORT = (long) 0x6882;   /*不支持安全报文*/
    public static final long ERR_CMD_UN_ACCEPT = (long) 0x6901;   /*命令不接受*/
    public static final long ERR_CMD_FILE_INCOM = (long) 0x6981;   /*命令与文件结构不相容*/
    public static final long ERR_NOT_SAFE = (long) 0x6982;   /*安全状态不满足*/
    public static final long ERR_AUTHEN_METHOD_LOCKED = (long) 0x6983;   /*认证方法（个人密码）锁定*/
    public static final long ERR_DATA_INVALID = (long) 0x6984;   /*引用数据无效*/
    public static final long ERR_CONDITION_INVALID = (long) 0x6985;   /*使用条件不满足*/
    public static final long ERR_NOT_EF = (long) 0x6986;   /*不满足命令执行的条件（不是当前的EF）*/
    public static final long ERR_SAFE_MSG_MISSING = (long) 0x6987;   /*安全报文数据项丢失*/
    public static final long ERR_SAFE_MSG_WRONG = (long) 0x6988;   /*安全报文数据项不正确*/
    /**
     * None of the 6Axx words has bit 0x01 of the high byte set, so none of them can satisfy the
     * 63CX mask test placed ahead of them.
     */
    public static final long ERR_DATA_PARAM_WRONG = (long) 0x6a80;   /*数据域参数不正确*/
    public static final long ERR_FUN_NOT_SUPPORT = (long) 0x6a81;   /*功能不支持*/
    public static final long ERR_FILE_MISSING = (long) 0x6a82;   /*没有找到文件*/
    public static final long ERR_RECORD_MISSING = (long) 0x6a83;   /*没有找到记录*/
    public static final long ERR_NO_SPACE = (long) 0x6a84;   /*没有足够的空间*/
    public static final long ERR_P1_P2_WRONG = (long) 0x6a86;   /*P1，P2参数不正确*/
    public static final long ERR_DATA_MISSING = (long) 0x6a88;   /*未找到引用数据*/
    public static final long ERR_GREATER_THAN_EF = (long) 0x6b00;   /*参数错误（偏移地址超出了EF）*/
    /**
     * Only the exact value 0x6C00 has a description. A word such as 0x6C10 under a layer base
     * matches no entry and ends as "未知错误码".
     */
    public static final long ERR_LE_WRONG = (long) 0x6c00;   /*6CXX长度错误（Le不正确，‘XX’表示实际长度）*/
    public static final long ERR_INS_WRONG = (long) 0x6d00;   /*不正确的INS*/
    public static final long ERR_CLA_WRONG = (long) 0x6e00;   /*不正确的CLA*/
    public static final long ERR_DATA_WRONG = (long) 0x6f00;   /*数据无效*/

    /**
     * The 93xx and 94xx words lack bits 0x60 of the high byte, so none of them can meet the 63CX
     * mask test.
     */
    public static final long ERR_MAC_WRONG = (long) 0x9302;   /*MAC无效*/
    public static final long ERR_APP_LOCK = (long) 0x9303;   /*应用已被永久锁定*/
    public static final long ERR_ABNORMAL_CODE = (long) 0x9401;   /*功能（算法或其它）不支持*/
    public static final long ERR_KEY_NOTFOUND = (long) 0x9403;   /*密钥未找到*/

    /**
     * Builds a readable message for a result code. It returns "操作成功" for 0 and "结果码 ： " plus the
     * decimal code when the high half is not a known layer. Under the user layer it returns the
     * layer name plus the decimal low half. Under any other layer it returns the layer name, " ：
     * ", and the text for the low half, or "未知错误码" when no entry matches.
     */
    public static String getErrorDescription(long code) {
        // This check runs before splitting, because a zero code has no layer base and would
        // otherwise take the unknown-layer branch and print "结果码 ： 0".
        if (0x00000000 == code) {
            return "操作成功";
        }

        //层错误码
        long baseErrorCode = 0xFFFF0000L & code;
        //层具体结果码
        long layerErrorCode = 0x0000FFFF & code;

        // The L suffix on the high mask matters: as an int literal, 0xFFFF0000 is negative and
        // would sign-extend, keeping bits above 31 too. An unknown base, including 0 for codes
        // with no layer, yields an empty name and the whole code in decimal. For example,
        // ERR_NOT_SUPPORT alone gives "结果码 ： 2".
        if ((getLayerDescription(baseErrorCode).length() <= 0)) {
            return "结果码 ： " + code;
        }

        // The layer name is fetched again on each path rather than stored. The call is a plain
        // comparison chain with no side effects, so repeating it costs only time.
        if (baseErrorCode == ErrorCode.ERR_BASE_USER)//用户错误，错误码不作说明
        {
            // Worked example: 0xE0150007 gives "用户层错误结果码 ： 7". There is no separator between the
            // parts, because this layer name has no trailing space.
            return getLayerDescription(baseErrorCode) + "结果码 ： " + layerErrorCode;
        } else {
            // The first test that holds wins, and the text depends only on the low half, so the
            // same code reads alike in every non-user layer. Unlisted values fall to "未知错误码",
            // including the gaps 0x2A–0x2F, 0x3A–0x3F and 0x4A–0x4F. The 63CX test is a mask, not
            // an equality check. 0x63C3 gives "剩余错误次数为3", while 0x63C0 gives empty text, leaving
            // just the layer name and " ： ". The entries for 0x41 to 0x55 come after the status
            // words, but each is an exact comparison, so their position does not change the
            // result.
            return getLayerDescription(baseErrorCode) + " ： " + ((0x00000000 == layerErrorCode) ? "操作成功"
                    : (0x00000001 == layerErrorCode) ? "未知错误"
                    : (0x00000002 == layerErrorCode) ? "函数不支持"
                    : (0x00000003 == layerErrorCode) ? "卡对象错误"
                    : (0x00000004 == layerErrorCode) ? "卡设备对象错误"
                    : (0x00000005 == layerErrorCode) ? "参数错误"
                    : (0x00000006 == layerErrorCode) ? "数据长度错误"
                    : (0x00000007 == layerErrorCode) ? "算法错误"
                    : (0x00000008 == layerErrorCode) ? "填充或反填充错误"
                    : (0x00000009 == layerErrorCode) ? "初始化向量错误"
                    : (0x0000000A == layerErrorCode) ? "密钥错误"
                    : (0x0000000B == layerErrorCode) ? "对称算法模式错误"
                    : (0x0000000C == layerErrorCode) ? "错误的角色"
                    : (0x0000000D == layerErrorCode) ? "文件ID错误"
                    : (0x0000000E == layerErrorCode) ? "目录名错误"
                    : (0x0000000F == layerErrorCode) ? "指定的文件已存在"
                    : (0x00000010 == layerErrorCode) ? "指定的文件不存在"
                    : (0x00000011 == layerErrorCode) ? "密钥类型错误"
                    : (0x00000012 == layerErrorCode) ? "指定的容器已存在"
                    : (0x00000013 == layerErrorCode) ? "指定的容器不存在"
                    : (0x00000014 == layerErrorCode) ? "无效的容器"
                    : (0x00000015 == layerErrorCode) ? "未完成初始化"
                    : (0x00000016 == layerErrorCode) ? "枚举设备错误"
                    : (0x00000017 == layerErrorCode) ? "设备句柄错误"
                    : (0x00000018 == layerErrorCode) ? "设备名错误"
                    : (0x00000019 == layerErrorCode) ? "无法找到设备"
                    : (0x0000001A == layerErrorCode) ? "打开设备失败"
                    : (0x0000001B == layerErrorCode) ? "加载函数地址错误"
                    : (0x0000001C == layerErrorCode) ? "没有足够的内存"
                    : (0x0000001D == layerErrorCode) ? "PIN码长度错误"
                    : (0x0000001E == layerErrorCode) ? "文件偏移错误"
                    : (0x0000001F == layerErrorCode) ? "会话密钥索引错误"
                    : (0x00000020 == layerErrorCode) ? "用户已取消"
                    : (0x00000021 == layerErrorCode) ? "打开互斥错误"
                    : (0x00000022 == layerErrorCode) ? "无法找到已打开的设备"
                    : (0x00000023 == layerErrorCode) ? "未找到能力文件"
                    : (0x00000024 == layerErrorCode) ? "设备名错误"
                    : (0x00000025 == layerErrorCode) ? "文件系统错误"
                    : (0x00000026 == layerErrorCode) ? "指定的算法与密钥类型不匹配"
                    : (0x00000027 == layerErrorCode) ? "不允许插入多个设备"
                    : (0x00000028 == layerErrorCode) ? "计算错误"
                    : (0x00000029 == layerErrorCode) ? "没有绑定SN"
                    : (0x00000030 == layerErrorCode) ? "设备错误"
                    : (0x00000031 == layerErrorCode) ? "读取HashMap错误"
                    : (0x00000032 == layerErrorCode) ? "读取eID号错误"
                    : (0x00000033 == layerErrorCode) ? "填充类型错误"
                    : (0x00000034 == layerErrorCode) ? "填充数据长度错误"
                    : (0x00000035 == layerErrorCode) ? "反填充数据错误"
                    : (0x00000036 == layerErrorCode) ? "设备未打开"
                    : (0x00000037 == layerErrorCode) ? "设备打开失败"
                    : (0x00000038 == layerErrorCode) ? "eID卡已被锁定"
                    : (0x00000039 == layerErrorCode) ? "PIN校验失败"
                    : (0x00000040 == layerErrorCode) ? "不是eID卡"
                    // 63CX：低4位为剩余可尝试次数
                    : ((0x000063C0 & layerErrorCode) == 0x000063C0) ? ((0x00000000 == (layerErrorCode & 0x0000000F)) ? "" : ("剩余错误次数为" + String.format("%d", layerErrorCode & 0x0000000F)))
                    : (0x00006282 == layerErrorCode) ? "文件长度小于Le"
                    : (0x00006283 == layerErrorCode) ? "选择文件无效"
                    : (0x00006284 == layerErrorCode) ? "FCI格式与P2指定的不符"
                    : (0x00006300 == layerErrorCode) ? "无数据或导入的数据无效"
                    : (0x00006581 == layerErrorCode) ? "内存错误"
                    : (0x00006700 == layerErrorCode) ? "Lc或Le有错"
                    : (0x00006882 == layerErrorCode) ? "不支持安全报文"
                    : (0x00006901 == layerErrorCode) ? "（命令不接受）无效状态"
                    : (0x00006981 == layerErrorCode) ? "命令与文件结构不相容"
                    : (0x00006982 == layerErrorCode) ? "安全状态不满足"
                    : (0x00006983 == layerErrorCode) ? "认证方法（个人密码）锁定"
                    : (0x00006984 == layerErrorCode) ? "引用数据无效"
                    : (0x00006985 == layerErrorCode) ? "使用条件不满足"
                    : (0x00006986 == layerErrorCode) ? "不满足命令执行的条件（不是当前的EF）"
                    : (0x00006987 == layerErrorCode) ? "安全报文数据项丢失"
                    : (0x00006988 == layerErrorCode) ? "安全报文数据项不正确"
                    : (0x00006a80 == layerErrorCode) ? "数据域参数不正确"
                    : (0x00006a81 == layerErrorCode) ? "功能不支持"
                    : (0x00006a82 == layerErrorCode) ? "没有找到文件"
                    : (0x00006a83 == layerErrorCode) ? "没有找到记录"
                    : (0x00006a84 == layerErrorCode) ? "没有足够的空间"
                    : (0x00006a86 == layerErrorCode) ? "P1，P2参数不正确"
                    : (0x00006a88 == layerErrorCode) ? "未找到引用数据"
                    : (0x00006b00 == layerErrorCode) ? "参数错误（偏移地址超出了EF）"
                    : (0x00006c00 == layerErrorCode) ? "6CXX长度错误（Le不正确，‘XX’表示实际长度）"
                    : (0x00006d00 == layerErrorCode) ? "不正确的INS"
                    : (0x00006e00 == layerErrorCode) ? "不正确的CLA"
                    : (0x00006f00 == layerErrorCode) ? "数据无效"
                    : (0x00009302 == layerErrorCode) ? "MAC无效"
                    : (0x00009303 == layerErrorCode) ? "应用已被永久锁定"
                    : (0x00009401 == layerErrorCode) ? "功能（算法或其它）不支持"
                    : (0x00009403 == layerErrorCode) ? "密钥未找到"
                    : (0x00000041 == layerErrorCode) ? "指定的Hash算法不支持"
                    : (0x00000042 == layerErrorCode) ? "指定的非对称算法不支持"
                    : (0x00000043 == layerErrorCode) ? "Hash未init"
                    : (0x00000044 == layerErrorCode) ? "Hash未update"
                    : (0x00000045 == layerErrorCode) ? "签名未init"
                    : (0x00000046 == layerErrorCode) ? "签名未update"
                    : (0x00000047 == layerErrorCode) ? "验签未init"
                    : (0x00000048 == layerErrorCode) ? "验签未update"
                    : (0x00000049 == layerErrorCode) ? "未找到支持的Hash算法"
                    : (0x00000050 == layerErrorCode) ? "未找到支持的签名算法"
                    : (0x00000051 == layerErrorCode) ? "应用专用信息对象未初始化"
                    : (0x00000052 == layerErrorCode) ? "不支持的随机数长度"
                    : (0x00000053 == layerErrorCode) ? "解析证书原始数据失败"
                    : (0x00000054 == layerErrorCode) ? "证书ISSUERDN信息不完整"
                    : (0x00000055 == layerErrorCode) ? "证书SUBJECTDN信息不完整"
                    : "未知错误码");
        }
    }

    /**
     * Maps the high half of a code to its layer name by exact comparison against the six bases. It
     * returns an empty string for anything else, and getErrorDescription relies on that empty
     * result to detect an unknown layer.
     */
    private static String getLayerDescription(long baseErrorCode) {
        // The argument must already be masked to bits 16 to 31. Passing a full code such as
        // 0xE0100005 matches no base and yields the empty string.
        if (baseErrorCode == ERR_BASE_CARD) {
            // This name ends in a space, as do those for the unified-interface and card-device
            // layers. The separator that getErrorDescription appends therefore shows an extra
            // space for these three layers only.
            return "卡片应用层 ";
        } else if (baseErrorCode == ERR_BASE_CONTEXT) {
            // This name has no trailing space, so the message reads "应用上下文环境层 ： " followed by the
            // text for the low half.
            return "应用上下文环境层";
        } else if (baseErrorCode == ERR_BASE_UAI) {
            // Worked example: 0xE0120005 produces this name followed by " ： 参数错误".
            return "统一应用接口层 ";
        } else if (baseErrorCode == ERR_BASE_CARDDEVICE) {
            // Worked example: 0xE0130019 produces this name followed by " ： 无法找到设备".
            return "卡设备层 ";
        } else if (baseErrorCode == ERR_BASE_EID) {
            // This name is also the one printed for card status words reported through the eID
            // layer, such as 0xE0146982 with "安全状态不满足".
            return "eID层错误";
        } else if (baseErrorCode == ERR_BASE_USER) {
            // When this name is returned, getErrorDescription skips the text lookup and appends
            // only "结果码 ： " with the low half in decimal.
            return "用户层错误";
        } else {
            // This branch is reached for base 0 and for any other high half, such as 0xE0160000.
            // The empty result makes getErrorDescription print the whole code as a decimal number.
            return "";
        }
    }
}
