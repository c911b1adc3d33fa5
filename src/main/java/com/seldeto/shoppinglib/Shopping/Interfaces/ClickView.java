package com.seldeto.shoppinglib.Shopping.Interfaces;

/** What an adapter hands to its screen when one of its items is clicked. */
public interface ClickView {
    void onClick(Object object);
}
