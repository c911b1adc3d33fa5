/*
 * Holds terminal description values as plain fields behind protected getters and setters, and
 * renders them as one JSON-style string in toString. Nothing is validated or defaulted, so unset
 * string fields stay null.
 */
package unnamed;

public class TerminalInfo {
    /**
     * Written to the output under the key mDate.
     */
    private String date;
    private String sdkVersion;
    private String audioVersion;
    private String brand;
    private String model;
    private String mcrResult;
    private String iccResult;
    private String terminalNoResult;
    private String communicationMode;
    /**
     * The only non-string field; toString still writes it in quotes, as "true" or "false".
     */
    private boolean dlResult;
    private String tradingHours;
    private String terminalNo;

    protected String getDate() {
        return date;
    }

    protected void setDate(String date) {
        this.date = date;
    }

    protected String getTerminalNo() {
        return terminalNo;
    }

    protected void setTerminalNo(String no) {
        this.terminalNo = no;
    }

    protected String getSdkVersion() {
        return sdkVersion;
    }

    protected void setSdkVersion(String version) {
        this.sdkVersion = version;
    }

    protected String getAudioVersion() {
        return audioVersion;
    }

    protected void setAudioVersion(String version) {
        this.audioVersion = version;
    }

    protected String getBrand() {
        return brand;
    }

    protected void setBrand(String brand) {
        this.brand = brand;
    }

    protected String getModel() {
        return model;
    }

    protected void setModel(String model) {
        this.model = model;
    }

    protected String getMcrResult() {
        return mcrResult;
    }

    protected void setMcrResult(String result) {
        this.mcrResult = result;
    }

    protected String getIccResult() {
        return iccResult;
    }

    protected void setIccResult(String result) {
        this.iccResult = result;
    }

    protected String getTerminalNoResult() {
        return terminalNoResult;
    }

    protected void setTerminalNoResult(String result) {
        this.terminalNoResult = result;
    }

    protected String getCommunicationMode() {
        return communicationMode;
    }

    protected void setCommunicationMode(String mode) {
        this.communicationMode = mode;
    }

    protected boolean getDlResult() {
        return dlResult;
    }

    protected void setDlResult(boolean result) {
        this.dlResult = result;
    }

    protected String getTradingHours() {
        return tradingHours;
    }

    protected void setTradingHours(String hours) {
        this.tradingHours = hours;
    }

    @Override
    public String toString(){
        // Builds the object by plain concatenation: each value goes in double quotes with no
        // escaping, so a null field appears as "null", and values must not contain double quotes
        // or backslashes for the output to parse as JSON. Key names do not all match the fields:
        // date is written as mDate, mcrResult as MCRResult, iccResult as ICCResutl and
        // terminalNoResult as GetterminalNoResult.
        StringBuilder terminalInfoJson = new StringBuilder()
                .append("{")
                .append("\"mDate\":\"").append(date).append("\",")
                .append("\"terminalNo\":\"").append(terminalNo).append("\",")
                .append("\"sdkVersion\":\"").append(sdkVersion).append("\",")
                .append("\"audioVersion\":\"").append(audioVersion).append("\",")
                .append("\"brand\":\"").append(brand).append("\",")
                .append("\"model\":\"").append(model).append("\",")
                .append("\"MCRResult\":\"").append(mcrResult).append("\",")
                .append("\"ICCResutl\":\"").append(iccResult).append("\",")
                .append("\"GetterminalNoResult\":\"").append(terminalNoResult).append("\",")
                .append("\"communicationMode\":\"").append(communicationMode).append("\",")
                .append("\"DLResult\":\"").append(dlResult).append("\",")
                .append("\"tradingHours\":\"").append(tradingHours).append("\"")
                .append("}");
        return terminalInfoJson.toString();
    }
}
