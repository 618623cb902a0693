/*
 * Single-method callback that receives a program, its ID, a progress value, and buffered and total
 * byte sizes.
 */
package com.soldelix.gonggong.radio;

import com.soldelix.gonggong.model.RadioProgram;

public interface PlaybackListener {
    public void onProgress(RadioProgram program,
                           int programID,
                           int progress,
                           long bufferedSize,
                           long fileSize
    );

}
