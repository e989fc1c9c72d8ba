/*
 * Stand-in for the listener of the FancyGifDialog library, which no registry here serves.
 */
package com.shashank.sony.fancygifdialoglib;

public interface FancyGifDialogListener {

    void OnClick();
}
