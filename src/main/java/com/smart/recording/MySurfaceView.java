package com.smart.recording;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The waveform view. RecordActivity draws through holder while isItOk is set, and clears the flag
 * when the screen stops.
 */
public class MySurfaceView extends SurfaceView {

    public boolean isItOk;
    public SurfaceHolder holder;

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The holder is taken once, at construction, and kept in a public field that can be
        // replaced afterwards.
        holder = getHolder();
    }
}
