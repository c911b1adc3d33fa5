package com.melvevia.threegsales.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.junit.Test;

public class GetChargedAmountRequeatTest {

    @Test
    public void serialisesUnderTheBackendsFieldNames() {
        GetChargedAmountRequeat request = new GetChargedAmountRequeat("250", "U1", "1", "app", "imei1",
                "reg", "1.0", "SN9", "S77", "sess", "1234");
        JsonObject json = new Gson().fromJson(new Gson().toJson(request), JsonObject.class);
        assertEquals("250", json.get("amount").getAsString());
        assertEquals("U1", json.get("userID").getAsString());
        assertEquals("S77", json.get("sessionID").getAsString());
        assertEquals(10, json.size());
        assertFalse(json.has("PinCode"));
    }
}
