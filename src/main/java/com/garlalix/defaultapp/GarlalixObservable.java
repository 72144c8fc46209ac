/*
 * Wraps Observable so a single call marks it changed and broadcasts a Bundle.
 */
package com.garlalix.defaultapp;

import android.os.Bundle;

import java.util.Observable;

public class GarlalixObservable extends Observable
{

    public void mNotifyObservers(Bundle b) {
        setChanged();
        notifyObservers(b);
    }
}
