/*
 * Checks that ErrorCode.getErrorDescription turns a numeric code into a layer-prefixed message,
 * covering success, a known eID code, card statuses with and without a retry count, a user-layer
 * number, an unknown code and a code passed as an int.
 */
package cn.telvotec.defines;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorCodeTest {

    @Test
    public void describesEachKindOfCode() {
        assertEquals("操作成功", ErrorCode.getErrorDescription(ErrorCode.ERR_SUCCESS));
        assertEquals("eID层错误 ： PIN校验失败", ErrorCode.getErrorDescription(0xE0140039L));
        assertEquals("卡片应用层  ： 剩余错误次数为3", ErrorCode.getErrorDescription(0xE01063C3L));
        assertEquals("卡片应用层  ： 无数据或导入的数据无效", ErrorCode.getErrorDescription(0xE0106300L));
        assertEquals("用户层错误结果码 ： 10", ErrorCode.getErrorDescription(0xE015000AL));
        // A code with no layer prefix is printed in decimal, and 0x6982 is 27010.
        assertEquals("结果码 ： 27010", ErrorCode.getErrorDescription(0x6982L));
        assertEquals("统一应用接口层  ： 未知错误码", ErrorCode.getErrorDescription(0xE012002AL));
    }

    @Test
    public void describesACodeWidenedFromInt() {
        // As an int this literal is negative, so widening to long sign-extends it, and the lookup
        // must still give the text of the long form.
        int code = 0xE0140039;
        assertEquals("eID层错误 ： PIN校验失败", ErrorCode.getErrorDescription(code));
    }
}
