/*
 * Holds one payment order. The ids and goods text default to "". amount has no default and stays
 * null until setAmount is called. goodsCount and isWeiGame default to 0.
 */
package cn.tellevel.qysdk.bean;

import java.math.BigDecimal;

/**
 * 订单信息，字段名即支付参数名
 */
public class OrderBean {

    private String gameOrderId = "";
    /**
     * BigDecimal keeps the exact decimal: new BigDecimal("6.00") keeps scale 2 and the value 6.00.
     */
    private BigDecimal amount;
    private String goodsID = "";
    private String goodsName = "";
    /**
     * Defaults to 0, so an order whose count is never set reports zero goods.
     */
    private int goodsCount;
    private String goodsDesc = "";
    private String extrasParams = "";
    /**
     * An int defaulting to 0; any other value has to be set explicitly.
     */
    private int isWeiGame;

    public String getGameOrderId() {
        return gameOrderId;
    }

    public void setGameOrderId(String gameOrderId) {
        this.gameOrderId = gameOrderId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getGoodsID() {
        return goodsID;
    }

    public void setGoodsID(String goodsID) {
        this.goodsID = goodsID;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public int getGoodsCount() {
        return goodsCount;
    }

    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    public int getIsWeiGame() {
        return isWeiGame;
    }

    public void setIsWeiGame(int isWeiGame) {
        this.isWeiGame = isWeiGame;
    }
}
