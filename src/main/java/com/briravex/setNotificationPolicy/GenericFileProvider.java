/*
 * Builds content URIs for files through the app's FileProvider, whose authority is the package
 * name followed by ".files-provider".
 */
package com.briravex.setNotificationPolicy;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class GenericFileProvider extends FileProvider {
    public static Uri getUriForFile(Context context, File file) {
        // The authority string must match the one the provider is registered under, or
        // FileProvider rejects the lookup.
        return FileProvider.getUriForFile(context, String.format("%s.files-provider", context.getPackageName()),file);
    }

    public static Uri getUriForFile(Context context, String filePath) {
        return getUriForFile(context, new File(filePath));
    }
}
