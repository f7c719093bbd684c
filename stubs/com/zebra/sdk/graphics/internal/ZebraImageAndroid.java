/*
 * Stand-in for com.zebra.sdk.graphics.internal.ZebraImageAndroid (Zebra Link-OS SDK): an Android
 * Bitmap to be printed with ZebraPrinter.printImage.
 */
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

public class ZebraImageAndroid {

    private final Bitmap bitmap;

    public ZebraImageAndroid(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
