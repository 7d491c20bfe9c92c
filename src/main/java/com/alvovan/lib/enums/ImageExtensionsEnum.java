/*
 * Lists the supported image file extensions, each with a flag for whether the format keeps an
 * alpha channel, and maps an extension string to its entry.
 */
package com.alvovan.lib.enums;

public enum ImageExtensionsEnum {

    PNG("png",true),
    JPG("jpg", false),
    TIFF("tiff",true),
    GIF("gif",true);

    private final String mValue;
    private final Boolean mIsAlphaEnable;
    private ImageExtensionsEnum(String extensions,Boolean isAlphaEnable) {
        mValue = extensions;
        mIsAlphaEnable = isAlphaEnable;
    }

    public String getValue() {
        return mValue;
    }

    public Boolean isAlphaEnabled() {
        return mIsAlphaEnable;
    }

    /**
     * Matching is exact, so "PNG" or ".png" falls back to JPG, which reports no alpha; a null
     * argument throws NullPointerException.
     */
    public static ImageExtensionsEnum fromString(String fileExtension) {

      return  fileExtension.equals(PNG.getValue())? PNG :
                fileExtension.equals(JPG.getValue())? JPG:
                        fileExtension.equals(TIFF.getValue())? TIFF:
                        fileExtension.equals(GIF.getValue())? GIF:
                    JPG;



    }
}
