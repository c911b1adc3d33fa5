package com.dspread.xnpos;

/** The IC-card application that AmountInput may be made for. */
public class IcmApp {
}
