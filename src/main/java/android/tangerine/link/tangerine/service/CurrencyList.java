/*
 * Holds the response of the currency-list call: a status code, a message, a timing value and the
 * list of currencies. It has no setters or constructor, so code outside only reads the values
 * through the getters. Only the nested Currency can go through a Parcel, and it is written and
 * read field by field in one fixed order.
 */
package android.tangerine.link.tangerine.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CurrencyList {

    // 返回错误码
    private String code;

    // 返回值说明
    private String msg;

    // 耗时
    private float time;

    // 币种列表
    private List<Currency> data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public float getTime() {
        return time;
    }

    public List<Currency> getData() {
        return data;
    }

    public static class Currency implements Parcelable {

        // 币种id
        private String id;

        // 货币名称（英文）
        private String name;

        // 货币名称（中文）
        private String name_cn;

        // 货币符号
        private String symbol;

        // 汇率
        private String rate;

        // 对应国家id
        private String country_id;

        // logo地址
        private String ct_logo;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getName_cn() {
            return name_cn;
        }

        public String getSymbol() {
            return symbol;
        }

        /**
         * The rate is returned as the unparsed response string, so callers have to convert it
         * before computing with it.
         */
        public String getRate() {
            return rate;
        }

        public String getCountry_id() {
            return country_id;
        }

        public String getCt_logo() {
            return ct_logo;
        }


        @Override
        public int describeContents() {
            // Returns 0 because no field holds a file descriptor.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // A Parcel stores values without names, so this write order must match the read order
            // in createFromParcel. Swapping two lines would swap those fields on the receiving
            // side.
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(name_cn);
            dest.writeString(symbol);
            dest.writeString(rate);
            dest.writeString(country_id);
            dest.writeString(ct_logo);
        }

        public static final Creator<Currency> CREATOR = new Creator<Currency>() {
            @Override
            public Currency createFromParcel(Parcel source) {

                Currency currency = new Currency();
                currency.id = source.readString();
                currency.name = source.readString();
                currency.name_cn = source.readString();
                currency.symbol = source.readString();
                currency.rate = source.readString();
                currency.country_id = source.readString();
                currency.ct_logo = source.readString();

                return currency;
            }

            @Override
            public Currency[] newArray(int size) {
                // Used by the platform when it reads arrays of Currency from a Parcel.
                return new Currency[size];
            }
        };
    }
}
