/*
 * Holds a success flag, a card number string and an int card type. reset() returns them to false,
 * null and 0, so a type of 0 means none has been set. Unlike the other FinancialCardInfo, the type
 * here is a plain int rather than an enum.
 */
package com.cyletra.eid.sdk.data;

/** 金融卡信息；卡类型 1借记卡 2贷记卡 3准贷记卡 4预付费卡 */
public class FinancialCardInfo {
    private boolean isOK;
    private String cardNo;
    private int cardType;

    public void reset() {
        isOK = false;
        cardNo = null;
        cardType = 0;
    }

    public boolean getIsOK() { return isOK; }
    public void setIsOK(boolean isOK) { this.isOK = isOK; }
    public String getCardNo() { return cardNo; }
    public void setCardNo(String cardNo) { this.cardNo = cardNo; }
    public int getCardType() { return cardType; }
    public void setCardType(int cardType) { this.cardType = cardType; }
}
