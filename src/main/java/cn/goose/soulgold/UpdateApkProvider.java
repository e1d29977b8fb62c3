/*
 * Serves a downloaded update package to another app through a content URI. openFile takes the
 * URI's last path segment, resolves it under the app's files/update directory and opens that file
 * read-only. getType reports the Android package MIME type. query and insert return null, and
 * delete and update return 0. No state is kept between calls, so each call depends only on the
 * context's files directory.
 */
package cn.goose.soulgold;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Authority {@code <package>.updateapk}: hands the system installer a downloaded update
 * (GooseUpdater.installApk builds {@code content://<package>.updateapk/<versionCode>.apk}). Serves
 * {@code files/update/<last path segment>} read-only; the installer gets access through the
 * intent's read grant.
 */
public class UpdateApkProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded; there is nothing to prepare.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but exactly "r" is refused, including "rw" and "rt". FileNotFoundException is
        // how openFile reports failure to the caller.
        if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
        File file = new File(new File(getContext().getFilesDir(), "update"), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
