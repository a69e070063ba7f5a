// Stand-in for OpenCV's Android loader: loads the host's OpenCV Java library (Debian's build).
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    /** Loads the OpenCV library and says whether it loaded. */
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
