package com.melnetia.melnetia;

/**
 * A picture's or video's file name, full-size path and thumbnail path; all null when storage is
 * unavailable.
 */
class ImageFileInfo {
    final String fileName;
    final String filePath;
    final String thumbnailPath;

    ImageFileInfo(String fileName, String filePath, String thumbnailPath) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.thumbnailPath = thumbnailPath;
    }
}
