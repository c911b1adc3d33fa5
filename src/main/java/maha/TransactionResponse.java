package maha;

/**
 * The AEPS server's answer on an agent's status with a provider: statusCode "001" when the agent is
 * on the provider's books, status "A" approved, "P" pending approval, "K" KYC needed, and which
 * services are on ("true"/"false").
 */
public class TransactionResponse {
    private String bcId;
    private String statusCode;
    private String status;
    private boolean aepsProvider;
    private boolean iciciProvider;
    private boolean kotakProvider;
    private String cashWithdrawStatus;
    private String cashDepositStatus;
    private String balanceInquiryStatus;
    private String miniStatementStatus;

    public String getBcId() {
        return bcId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatus() {
        return status;
    }

    public boolean isAepsProvider() {
        return aepsProvider;
    }

    public boolean isIciciProvider() {
        return iciciProvider;
    }

    public boolean isKotakProvider() {
        return kotakProvider;
    }

    public String getCashWithdrawStatus() {
        return cashWithdrawStatus;
    }

    public String getCashDepositStatus() {
        return cashDepositStatus;
    }

    public String getBalanceInquiryStatus() {
        return balanceInquiryStatus;
    }

    public String getMiniStatementStatus() {
        return miniStatementStatus;
    }
}
