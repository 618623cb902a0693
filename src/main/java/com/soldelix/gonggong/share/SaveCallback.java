/*
 * Receives the saved image file once the snapshot has been written.
 */
package com.soldelix.gonggong.share;

import java.io.File;

public interface SaveCallback {
    void onSaved(File f);
}
