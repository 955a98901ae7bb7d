/*
 * Wraps a context so that a request for the audio service is answered by the application context,
 * while any other service name goes to the wrapped context as usual; Player installs it around its
 * own base context.
 */
package com.normelin.apps.brainwavetherapy;

import android.content.Context;
import android.content.ContextWrapper;

public final class AudioContextWrapper extends ContextWrapper {

    private AudioContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base) {
        return new AudioContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        } else {
            return super.getSystemService(name);
        }
    }
}
