package maha;

import java.util.List;

/**
 * The AEPS server's answer to a transaction (cash withdrawal or balance inquiry): statusCode "000"
 * when the bank took it, with the transaction's details in data; otherwise message says why not.
 */
public class IciciBalanceResponse {
    private String statusCode;
    private String message;
    private List<Item> data;

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public List<Item> getData() {
        return data;
    }

    /** One transaction as the bank answered it; txnStatus is "SUCCESS" or "PENDING". */
    public static class Item {
        private String stanNo;
        private String rrn;
        private String txnStatus;
        private String balance;
        private String custno;
        private String bcMobile;
        private String bcEmail;
        private String bcName;
        private String bankMessage;
        private String dateTime;
        private String aadharNo;
        private String miniStatement;

        public String getStanNo() {
            return stanNo;
        }

        public String getRrn() {
            return rrn;
        }

        public String getTxnStatus() {
            return txnStatus;
        }

        public String getBalance() {
            return balance;
        }

        public String getCustno() {
            return custno;
        }

        public String getBcMobile() {
            return bcMobile;
        }

        public String getBcEmail() {
            return bcEmail;
        }

        public String getBcName() {
            return bcName;
        }

        public String getBankMessage() {
            return bankMessage;
        }

        public String getDateTime() {
            return dateTime;
        }

        public String getAadharNo() {
            return aadharNo;
        }

        public String getMiniStatement() {
            return miniStatement;
        }
    }
}
