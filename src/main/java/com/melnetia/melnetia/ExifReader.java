package com.melnetia.melnetia;

import android.media.ExifInterface;
import java.io.IOException;
import java.io.InputStream;

class ExifReader {
    static ExifInterface read(InputStream in) throws IOException {
        return new ExifInterface(in);
    }
}
