/*
 * Holds one purchase request as a plain mutable bean: the six-argument constructor fills every
 * field at once, the setters change them one by one, and the getters read them back, with no check
 * on any value. toString prints every field in declaration order for logging.
 */
package com.minolia.overseas.data;

/**
 * One purchase the game asks for: its own order and product, the price and currency, and an
 * extra value passed through to the order.
 */
public class PurchaseInfo {
    private String orderId;// 游戏订单号
    private String productId;// 商品ID
    private String productName;// 商品名称
    private String currency;// 币种
    /**
     * A double, so the price keeps whatever binary rounding the caller's value already had, e.g.
     * 0.99 is stored as the nearest double.
     */
    private double productPrice;// 商品价格
    private String ext;// 扩展参数

    /**
     * Leaves every String field null and the price 0.0 until the setters fill them.
     */
    public PurchaseInfo() {
    }

    /**
     * Arguments go straight into the fields in this order; nothing is trimmed or validated.
     */
    public PurchaseInfo(String orderId, String productId, String productName, String currency, double productPrice, String ext) {
        this.orderId = orderId;
        this.productId = productId;
        this.productName = productName;
        this.currency = currency;
        this.productPrice = productPrice;
        this.ext = ext;
    }

    public String getCurrency() {
        return currency;
    }

    public String getExt() {
        return ext;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    @Override
    public String toString() {
        // Null fields print as the word null inside the quotes, e.g. ext='null'.
        return "PurchaseInfo{" +
                "orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", currency='" + currency + '\'' +
                ", productPrice=" + productPrice +
                ", ext='" + ext + '\'' +
                '}';
    }
}
