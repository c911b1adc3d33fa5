package org.egram.aepslib.aeps;

/** The customer's mobile number step of the generic AEPS provider: the same screen as MobileVerifyActivity. */
public class MobileVerActivity extends MobileVerifyActivity {
}
