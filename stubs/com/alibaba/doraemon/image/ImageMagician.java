/* Stand-in for Alibaba Doraemon (com.alibaba.doraemon): the microphone and the speaker are a device.
   Recording writes a file and reports completion on stop; playing reports its start, and its end a second later or on stop. */
package com.alibaba.doraemon.image;

public class ImageMagician {
}
