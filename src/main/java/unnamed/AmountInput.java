/*
 * Blocks a caller until another thread confirms or cancels an amount entry on the reader.
 * waitForAmount asks the QPOSService for an amount, then polls a volatile state string every 20
 * ms. confirmAmount and cancelWait, called from other threads, end the wait.
 */
package unnamed;

import com.dspread.xnpos.IcmApp;
import com.dspread.xnpos.QPOSService;

public class AmountInput {
	private static final String STATE_WAITING = "WAITING_AMOUNT";
	private static final String STATE_SET = "SET_AMOUNT";
	private static final String STATE_CANCEL = "CANCEL_AMOUNT";
	
	private volatile String state = STATE_WAITING;
	private QPOSService pos = null;
	
	public AmountInput(QPOSService pos) {
		this.pos = pos;
	}
	
	public AmountInput(IcmApp inst) {
	}
	
	private String getState() {
		return state;
	}

	private void setState(String state) {
		this.state = state;
	}

	public boolean waitForAmount() {
		
		// A confirmation that arrived before this call is returned at once, and the state stays
		// SET, so the next call also returns true without asking the reader.
		if (getState().equals(STATE_SET)) {
			return true;
		}
	
		setState(STATE_WAITING);
		pos.requestSetAmount();
		
		while (getState().trim().equals(STATE_WAITING)) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (getState().equals(STATE_CANCEL)) {
			return false;
		}
		if (getState().equals(STATE_SET)) {
			// Resets the state so the next call asks the reader again.
			setState(STATE_WAITING);
			return true;
		}
		return false;
	}

	public void cancelWait() {
		AppLog.info("cancelWaitSetAmount");
		setState(STATE_CANCEL);	
	}

	public void confirmAmount() {
		setState(STATE_SET);
	}

}
