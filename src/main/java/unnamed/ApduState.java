/*
 * Mutable holder for one APDU exchange: raw data bytes plus valid and finished flags, which start
 * as null, false and false; setData stores the caller's array itself, not a copy.
 */
package unnamed;

/**
 * This value object is of the APDU state.
 */
public class ApduState {
    private byte[] data;
    private boolean valid;
    private boolean finished;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
