/*
 * Maps a file suffix to an icon string from ImageConfig and a flag telling whether the file is an
 * image.
 */
package site.obvoro.npl;

import site.obvoro.common.core.ImageConfig;

public record IconRecord(boolean isImage, String icon) {

    public static IconRecord getIconRecord(String suffix) {
        var isImage = false;
        // Matching is exact and case-sensitive and includes the leading dot, so ".JPG" falls to
        // default. A null suffix throws NullPointerException.
        String icon = switch (suffix) {
            case ".jpg", ".png", ".jpeg", ".bmp", ".pict", ".gif", ".webp" -> {
                isImage = true;
                yield ImageConfig.IMG();
            }
            case ".pdf" -> ImageConfig.fileSuffix_PDF();
            case ".doc", ".docx" -> ImageConfig.fileSuffix_WORD();
            case ".txt" -> ImageConfig.TXT();
            case ".xlsx", ".csv", ".xls" -> ImageConfig.fileSuffix_EXCEL();
            case ".ppt", ".pptx" -> ImageConfig.PPT();
            default -> ImageConfig.OTHER();
        };
        return new IconRecord(isImage, icon);
    }

}
