/*
 * Holds one customer contract as deserialized by Gson from the REST API, with each field bound to
 * a JSON key through @SerializedName. Most members are plain accessors, while a few derive values:
 * isTelephony and getClientType turn missing integer flags into false or 0, getSumForBill adds up
 * bill amounts parsed from strings, defineContractName picks a display name from the first
 * application's tariff or the login, and isStatusInitContract tests the status text. Equality and
 * hashing rest only on id, btkId, login, userId and lineType, so two instances with different
 * balances or applications can still be equal. The nested BillPhone carries one bill amount and
 * date as strings.
 */
package by.pribevia.mybeltelecom.rest.models;

import by.pribevia.mybeltelecom.rest.ErrorContract;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class Contract implements Serializable {

    /**
     * Compared case-insensitively against status in isStatusInitContract; being a non-static,
     * non-transient field, it travels with the object under Java serialization.
     */
    private String INITIALIZATION = "initialization";

    @SerializedName("price")
    private Float price;

    @SerializedName("has_delayed_actions")
    private boolean hasDelayedActions;

    @SerializedName("has_blocking")
    private boolean hasBlocking;

    @SerializedName("can_add_funds")
    private boolean can_add_funds;

    @SerializedName("max_promised_payment_amount")
    private Float maxPromisedPaymentAmount;

    @SerializedName("can_apply_assist_payment")
    private boolean isCanApplyAssistPayment;

    @SerializedName("can_apply_express_payment")
    private boolean isCanApplyExpressPayment;

    @SerializedName("can_apply_promised_payment")
    private boolean isCanApplyPromisedPayment;

    /**
     * Kept as a raw Integer and returned unchanged by getIsCctv, so callers see null when the key
     * is absent, unlike isTelephony which maps null to false.
     */
    @SerializedName("is_cctv")
    private Integer isCctv;

    @SerializedName("is_cctv_available")
    private Integer isCctvAvailable;

    @SerializedName("cctv_available")
    private CctvAvailable cctvAvailable;

    @SerializedName("is_telephony")
    private Integer isTelephony;

    @SerializedName("video_deeplink")
    private String videoDeeplink;

    @SerializedName("terminate_in")
    private Integer terminateIn;

    @SerializedName("btk_id")
    private String btkId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("line_type")
    private Integer lineType;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("balance")
    private Float balance;

    /**
     * Bills as sent by the server; getSumForBill parses and totals their string amounts, and a
     * null list yields a sum of 0.
     */
    @SerializedName("bills")
    private ArrayList<BillPhone> billPhones;

    @SerializedName("accsn")
    private String accsn;

    /**
     * Stays null when the response has no applications key; an empty list instead means no
     * applications, which isPhoneMetal and defineContractName treat specially.
     */
    @SerializedName("applications")
    private ArrayList<Application> applications = null;

    @SerializedName("tags")
    private List<Tag> tags = null;

    @SerializedName("id")
    private String id;

    @SerializedName("addresses")
    private String addresses;

    @SerializedName("name")
    private String name;

    @SerializedName("contacts")
    private List<String> contacts;

    @SerializedName("login")
    private String login;

    @SerializedName("client_type")
    private Integer clientType;

    @SerializedName("contract_name")
    private String contractName;

    @SerializedName("status")
    private String status;

    @SerializedName("error")
    private ErrorContract error;

    public Contract(String id) {
        this.id = id;
    }

    public Contract() {
    }

    /**
     * A missing flag counts as false, and only the value 1 counts as true, so 0, 2 or any other
     * number gives false.
     */
    public boolean isTelephony() {
        if(isTelephony == null) {
            return false;
        }

        return isTelephony == 1;
    }

    public boolean isCanApplyAssistPayment() {
        return isCanApplyAssistPayment;
    }

    public boolean isCanApplyExpressPayment() {
        return isCanApplyExpressPayment;
    }

    public boolean isCanApplyPromisedPayment() {
        return isCanApplyPromisedPayment;
    }

    public CctvAvailable getCctvAvailable() {
        return cctvAvailable;
    }

    public void setCctvAvailable(CctvAvailable cctvAvailable) {
        this.cctvAvailable = cctvAvailable;
    }

    public Integer getIsCctv() {
        return isCctv;
    }

    public Integer getIsCctvAvailable() {
        return isCctvAvailable;
    }

    public String getVideoDeeplink() {
        return videoDeeplink;
    }

    public void setVideoDeeplink(String videoDeeplink) {
        this.videoDeeplink = videoDeeplink;
    }

    /**
     * True when status equals the initialization word in any letter case, e.g. INITIALIZATION or
     * Initialization; a null status gives false because equalsIgnoreCase returns false for null.
     */
    public boolean isStatusInitContract() {
        return INITIALIZATION.equalsIgnoreCase(status);
    }

    public Float getPrice() {
        return price;
    }

    public Integer getTerminateIn() {
        return terminateIn;
    }

    public void setTerminateIn(Integer terminateIn) {
        this.terminateIn = terminateIn;
    }

    public ArrayList<BillPhone> getBillPhones(){
        return billPhones;
    }

    /**
     * Totals the parsed amount of every bill, e.g. amounts 10.5 and 4 give 14.5; with no bills
     * list the result is 0.
     */
    public Float getSumForBill() {
        Float sum = 0F;
        if(billPhones == null) {
            return sum;
        }

        // An amount that cannot be parsed (null or non-numeric) throws inside the loop; the stack
        // trace is printed and the sum of the bills before it is returned, so the total can be
        // partial.
        try {
            for(BillPhone item : getBillPhones()) {
                sum += item.getAmountFloat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sum;
    }

    public String getAddresses() {
        return addresses;
    }

    public String getName() {
        return name;
    }

    /**
     * An empty applications list yields the login; otherwise the tariff name of the first
     * application is returned, and if reaching it throws, for example on a null list or a first
     * application without a tariff, the result is an empty string. A tariff whose name is null
     * passes through as null.
     */
    public String defineContractName() {
        @SuppressWarnings("UnnecessaryLocalVariable") String result;
        List<Application> applications = getApplications();
        if(getApplications() != null && !getApplications().isEmpty() &&
                getApplications().get(0).getTariff() != null && getApplications().get(0).getTariff().getName() != null
                && isPhoneMetal()){
            result = applications.get(0).getTariff().getName();
        } else if(applications != null && applications.isEmpty()) {
            result = getLogin();
        } else {
            try {
                result = applications.get(0).getTariff().getName();
            } catch (Exception e) {
                e.getMessage();
                result = "";
            }
        }
        return result;
    }

    public List<String> getContacts() {
        return contacts;
    }

    /**
     * An absent client_type is treated as 0, which makes isUser true; any other number passes
     * through as sent.
     */
    public int getClientType() {
        if(clientType == null){
            return 0;
        }
        return clientType;
    }

    public boolean isUser() {
        return getClientType() == 0;
    }

    public boolean isHasDelayedActions() {
        return hasDelayedActions;
    }

    public boolean isHasBlocking() {
        return hasBlocking;
    }

    public boolean isCanAddFunds() {
        return can_add_funds;
    }

    public Float getMaxPromisedPaymentAmount() {
        return maxPromisedPaymentAmount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBtkId() {
        return btkId;
    }

    public void setBtkId(String btkId) {
        this.btkId = btkId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ErrorContract getError() {
        return error;
    }

    public void setError(ErrorContract error) {
        this.error = error;
    }

    /**
     * Maps a missing line_type to 0 for callers; equals and hashCode use the raw field, null
     * included.
     */
    public Integer getLineType() {
        if(lineType == null) {
            return 0;
        }
        return lineType;
    }

    public void setLineType(Integer lineType) {
        this.lineType = lineType;
    }

    /**
     * Returns true when the applications list is empty; it dereferences the list directly, so it
     * needs a non-null list.
     */
    public boolean isPhoneMetal(){
        return getApplications().isEmpty();
    }

    /**
     * Returns created_at after passing it through Utils.reformatStringDate, while setCreatedAt
     * stores the raw value and equals never looks at it.
     */
    public String getCreatedAt() {
        return Utils.reformatStringDate(createdAt);
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Float getBalance() {
        return balance;
    }

    public void setBalance(Float balance) {
        this.balance = balance;
    }

    public String getAccsn() {
        return accsn;
    }

    public void setAccsn(String accsn) {
        this.accsn = accsn;
    }

    public ArrayList<Application> getApplications() {
        return applications;
    }

    public void setApplications(ArrayList<Application> applications) {
        this.applications = applications;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    /**
     * Two contracts are equal when id, btkId, login, userId and lineType all match, with two nulls
     * counting as a match; balances, bills, applications and other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contract contract = (Contract) o;

        if (id != null ? !id.equals(contract.id) : contract.id != null) return false;
        if (btkId != null ? !btkId.equals(contract.btkId) : contract.btkId != null) return false;
        if (login != null ? !login.equals(contract.login) : contract.login != null) return false;
        if (userId != null ? !userId.equals(contract.userId) : contract.userId != null)
            return false;
        // Compares the raw lineType, so a null on one side and 0 on the other are unequal even
        // though getLineType reports 0 for both.
        return lineType != null ? lineType.equals(contract.lineType) : contract.lineType == null;

    }

    /**
     * Combines the same five fields as equals with the usual 31 multiplier, a null field adding 0,
     * so equal contracts always hash alike.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (btkId != null ? btkId.hashCode() : 0);
        result = 31 * result + (login != null ? login.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (lineType != null ? lineType.hashCode() : 0);
        return result;
    }

    /**
     * One bill entry with amount and date kept as the server's strings; it is static, so it can be
     * created without a Contract instance.
     */
    public static class BillPhone implements Serializable {

        @SerializedName("amount")
        private String amount;
        @SerializedName("date")
        private String date;

        public BillPhone() {
        }

        public String getAmount() {
            return amount;
        }

        public String getDate() {
            return date;
        }

        /**
         * Parses the amount with Float.valueOf, e.g. "12.50" gives 12.5; a null amount throws
         * NullPointerException and a non-numeric one NumberFormatException, which getSumForBill
         * catches.
         */
        public Float getAmountFloat() {
            return Float.valueOf(amount);
        }
    }
}
