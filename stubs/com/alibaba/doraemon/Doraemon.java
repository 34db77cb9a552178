/* Stand-in for Alibaba Doraemon (com.alibaba.doraemon): the microphone and the speaker are a device.
   Recording writes a file and reports completion on stop; playing reports its start, and its end a second later or on stop. */
package com.alibaba.doraemon;

import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.image.ImageMagician;

public class Doraemon {
    private static final AudioMagician saudio = new AudioMagician();
    private static final ImageMagician simage = new ImageMagician();

    public static Object getArtifact(String name) {
        if ("AUDIO".equals(name))
            return saudio;
        if ("IMAGE".equals(name))
            return simage;
        return null;
    }
}
