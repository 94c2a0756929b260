/*
 * Two-value choice that carries no numeric code beyond its ordinal.
 */
package cn.telvotec.defines;

/** 哈希计算方式：仅在外部计算，或外部与卡片同时计算 */
public enum HashDataFrom {
    EXTERNAL, EXTERNAL_AND_CARD
}
