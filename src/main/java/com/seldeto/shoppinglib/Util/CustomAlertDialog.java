package com.seldeto.shoppinglib.Util;

/** The library's alert dialog helper; FilterActivity creates one and shows no alert. */
public class CustomAlertDialog {
}
