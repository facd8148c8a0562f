package com.brabenex.suaraburungtakur.suaraburung;

/** The largest bitmap size a hardware-accelerated canvas reported (MaxTextureSizeLinearLayout); 0 until then. */
public final class TextureSize {
    public static int maxWidth;
    public static int maxHeight;

    private TextureSize() {
    }
}
