/*
 * Groups integer codes for media types: VIDEO 1, IMAGE 2, MP3 3.
 */
package com.zm.module.wallpaper.data

class MediaType {
    object TYPE{
        const val IMAGE = 2
        const val VIDEO = 1
        const val MP3 = 3
    }
}
