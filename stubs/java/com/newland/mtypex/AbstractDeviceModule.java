package com.newland.mtypex;

import com.newland.mtype.DeviceRTException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Newland ME SDK's module base (a vendor jar no registry serves): runs a command on
 * the device behind the channel. The answer's body is the command's code, a 2-digit answer code
 * ("00" when done) and the result data; any other answer code, a wrong or missing answer throws.
 */
public abstract class AbstractDeviceModule {

    private static final long DEFAULT_TIMEOUT_SECONDS = 30;

    private final ChannelContext channel;

    public AbstractDeviceModule(ChannelContext channel) {
        this.channel = channel;
    }

    protected Object execute(DeviceCommand command) {
        return execute(command, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    protected Object execute(DeviceCommand command, long timeout, TimeUnit unit) {
        byte[] sent = command.body();
        byte[] answer = channel.transfer(ChannelContext.pack(sent), unit.toMillis(timeout));
        if (answer == null) {
            throw new DeviceRTException(-102, "no answer from the device", null);
        }
        byte[] body = ChannelContext.unpack(answer);
        if (body.length < 4 || body[0] != sent[0] || body[1] != sent[1]) {
            throw new DeviceRTException(-103, "answer to another command", null);
        }
        String code = new String(body, 2, 2, StandardCharsets.US_ASCII);
        if (!"00".equals(code)) {
            throw new DeviceRTException(Integer.parseInt(code), "device answered " + code, null);
        }
        return command.parse(Arrays.copyOfRange(body, 4, body.length));
    }
}
