package maha;

/** One answer of the AEPS server to an agent-registration step (a document upload or the submit); "001" is OK. */
public class AgentRegisterResponse {
    private String statusCode;
    private String message;

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
