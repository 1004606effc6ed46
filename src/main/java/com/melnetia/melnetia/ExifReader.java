package com.melnetia.melnetia;

import androidx.exifinterface.media.ExifInterface;
import java.io.IOException;
import java.io.InputStream;

class ExifReader {
    static ExifInterface read(InputStream in) throws IOException {
        return new ExifInterface(in);
    }
}
