/*
 * Gson model of one scheduled action on a contract: its id, flow, start time, status and optional
 * extra details. getStartAt reformats the raw start_at through Utils, and toString joins the
 * status, that formatted time and either the ExtraData summary or, when extra is absent, the flow
 * text.
 */
package by.pribevia.mybeltelecom.rest.models;

import android.text.TextUtils;

import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DelayedData implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("flow")
    private String flow;

    @SerializedName("start_at")
    private String startAt;

    @SerializedName("status")
    private String status;

    @SerializedName("extra")
    private ExtraData extraData;

    public ExtraData getExtraData() {
        return extraData;
    }

    public String getFlow() {
        return flow;
    }

    public String getStartAt() {
        return Utils.UTCFormatStringDateWhitHHMMReformat(startAt);
    }

    public String getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    /**
     * Builds two lines, e.g. status pending gives "Status pending <formatted start>", then a
     * newline and the extra summary; a null status prints as the word null.
     */
    @Override
    public String toString() {
        String result;
        result="Status " + status + " " + getStartAt()+"\n";
        result += extraData != null ? extraData.toString() : flow;
        return result;
    }

    /**
     * Non-static inner class, so every instance is tied to an enclosing DelayedData; its toString
     * supplies the second line of the outer toString.
     */
    public class ExtraData implements Serializable {

        @SerializedName("service_name")
        private String serviceName;

        @SerializedName("current_tariff_name")
        private String currentTariffName;

        @SerializedName("new_tariff_name")
        private String newTriffName;


        public String getServiceName() {
            return serviceName;
        }

        public String getCurrentTariffName() {
            return currentTariffName;
        }

        public String getNewTriffName() {
            return newTriffName;
        }

        /**
         * A non-empty service name wins; otherwise it prints the tariff change, e.g. current A and
         * new B give A->B, and a null tariff name prints as null.
         */
        @Override
        public String toString() {

            return TextUtils.isEmpty(serviceName) ? currentTariffName + "->" + newTriffName : serviceName;
        }
    }

}
