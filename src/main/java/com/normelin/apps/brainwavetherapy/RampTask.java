package com.normelin.apps.brainwavetherapy;

import android.os.Handler;

// Raises both volumes step by step up to limitX; keeps waiting while nothing is playing
final class RampTask implements Runnable {
    final Handler handler;

    final float limitX;
    final float stepX;
    final float stepY;
    final GeneratorService service;

    /**
     * limitX is the target left volume. stepX and stepY are the left and right steps. A target of
     * 0.8 with step 0.04 takes 20 runs of 50 ms.
     */
    RampTask(GeneratorService service, float limitX, float stepX, float stepY, Handler handler) {
        this.service = service;
        this.limitX = limitX;
        this.stepX = stepX;
        this.stepY = stepY;
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            if (service.isPlaying()) {
                // Stops once offsetX reaches limitX or rampActive is cleared, as startRamp does.
                if ((service.offsetX < limitX) && service.rampActive) {
                    service.offsetX += stepX;
                    service.offsetY += stepY;
                    if (service.toneGenerator != null && service.isPlaying()) {
                        service.toneGenerator.setLeftVolume(service.offsetX);
                        service.toneGenerator.setRightVolume(service.offsetY);
                    }
                    handler.postDelayed(this, 50);
                } else {
                    service.rampActive = false;
                    handler.removeCallbacksAndMessages(this);
                }
            } else {
                // While nothing plays it keeps polling every 50 ms and never ends by itself.
                handler.postDelayed(this, 50);
            }
        } catch(IllegalStateException e) {
            // A track in the wrong state ends the rise.
            service.rampActive = false;
            handler.removeCallbacksAndMessages(this);
        }
    }
}
