/*
 * Holds one product's purchase details, set field by field through setters, and turns them into a
 * JSON object string in toString. Nested Price entries carry extra local-currency amounts, each
 * written as its own object inside a "prices" array. Because org.json's put drops a key whose
 * value is null, any field left unset is left out of the output rather than written as null.
 */
package com.vellatia.sdk.tk_logger_sdk.external;

import com.vellatia.sdk.tk_logger_sdk.tracker.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TKProduct 多产品打点
 *
 */
public class TKProduct {

    private final String TAG = "TKProduct";

    /**
     * 产品ID
     */
    private  String productId;

    /**
     * 产品名称
     */
    private  String productName;

    /**
     * 价格
     */
    private Long price;

    /**
     * 币种
     */
    private  String currencyCode;

    /**
     * 订阅产品的 planId
     */
    private  String planId;

    /**
     * 订阅产品的 offerId
     */
    private String offerId;

    /**
     * 本地货币价格列表
     */
    private List<Price> prices;

    /**
     * One currency and amount pair; as with the outer fields, an unset value is left out when
     * serialized.
     */
    public static class Price {
        private String currencyCode;
        private Long price;

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        public void setPrice(Long price) {
            this.price = price;
        }
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    /**
     * toString 多产品信息转String
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("productId", productId);
            object.put("productName", productName);
            object.put("price", price);
            object.put("currencyCode", currencyCode);
            object.put("planId", planId);
            object.put("offerId", offerId);
            // A null list writes no "prices" key, while an empty list writes an empty array.
            if (prices != null) {
                // This local array hides the field of the same name, so the loop reads the list
                // through this.prices.
                JSONArray prices = new JSONArray();
                for (int i = 0; i < this.prices.size(); i++){
                    JSONObject o = new JSONObject();
                    Price p = this.prices.get(i);
                    o.put("price", p.price);
                    o.put("currencyCode", p.currencyCode);
                    prices.put(o);
                }
                object.put("prices", prices);
            }
        } catch (JSONException je) {
            // On failure the error is logged and the keys added before it are still returned.
            Logger.logError(TAG, "tk product serialize failed.", je);
        }

        return object.toString();
    }

}
