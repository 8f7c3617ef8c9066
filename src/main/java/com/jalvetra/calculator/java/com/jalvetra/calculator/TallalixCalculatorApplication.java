/*
 * An Application subclass whose startup only runs the default onCreate.
 */
package com.jalvetra.calculator.java.com.jalvetra.calculator;

import android.app.Application;

public class TallalixCalculatorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
