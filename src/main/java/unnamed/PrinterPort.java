package unnamed;

/**
 * The built-in printer's port: a UART link (VposUart) of its own, whose power calls wake the
 * printer and put it to sleep, and whose frames (PacketChannel's send and wait) carry its commands.
 */
public class PrinterPort extends VposUart {

    private static PrinterPort instance;

    public static PrinterPort getInstance() {
        if (instance == null) {
            instance = new PrinterPort();
        }
        return instance;
    }

    /** Powers the UART up and opens it. */
    public void wake() {
        powerOn();
        open();
    }

    public void sleep() {
        powerOff();
    }

    public void send(CommandFrame frame) {
        sendCommand(frame);
    }

    /** The printer's answer, null when none came in time. */
    public FrameParser receive(int timeoutSeconds) {
        return receiveResult(timeoutSeconds);
    }
}
