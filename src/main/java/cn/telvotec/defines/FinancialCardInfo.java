/*
 * Holds a success flag and a card type drawn from four fixed values. reset() returns them to false
 * and null, so a null type means no type has been set.
 */
package cn.telvotec.defines;

/** 金融卡信息 */
public class FinancialCardInfo {
    public enum CardType {
        TYPE_DEBIT_CARD, TYPE_CREDIT_CARD, TYPE_SEMI_CREDIT_CARD, TYPE_CASH_CARD
    }

    private boolean isOK;
    private CardType cardType;

    public void reset() {
        isOK = false;
        cardType = null;
    }

    public boolean getIsOK() { return isOK; }
    public void setIsOK(boolean isOK) { this.isOK = isOK; }
    public CardType getCardType() { return cardType; }
    public void setCardType(CardType cardType) { this.cardType = cardType; }
}
