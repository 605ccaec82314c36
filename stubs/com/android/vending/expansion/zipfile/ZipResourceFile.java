// Stand-in for the APK expansion zip reader (not served): hands out a descriptor at an entry's data
// inside the zip, as the real reader does for stored (uncompressed) entries. The zip itself is read
// with Apache Commons Compress.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZipResourceFile {
    private final File zipFile;
    private final List<ZipEntryRO> entries = new ArrayList<>();

    public static final class ZipEntryRO {
        public final String mFileName;
        final long mOffset;
        final long mUncompressedLength;
        final boolean mStored;

        ZipEntryRO(ZipArchiveEntry entry) {
            mFileName = entry.getName();
            mOffset = entry.getDataOffset();
            mUncompressedLength = entry.getSize();
            mStored = entry.getMethod() == ZipArchiveEntry.STORED;
        }
    }

    public ZipResourceFile(String zipFileName) throws IOException {
        zipFile = new File(zipFileName);
        try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                entries.add(new ZipEntryRO(entry));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return entries.toArray(new ZipEntryRO[0]);
    }

    /** A descriptor at the entry's data, or null for an unknown or compressed entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        for (ZipEntryRO entry : entries) {
            if (entry.mFileName.equals(assetPath) && entry.mStored) {
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(descriptor, entry.mOffset, entry.mUncompressedLength);
            }
        }
        return null;
    }
}
