/*
 * Holds what one skin load needs: a required display name, the package file to read, and an
 * optional tag supplied by the caller.
 */
package app.skin.lib.manager.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class SkinInfo {

    public SkinInfo(@NonNull String name, @Nullable File resFile, @Nullable Object tag) {
        this.name = name;
        this.file = resFile;
        this.tag = tag;
    }

    @NonNull
    public String name;

    @Nullable
    public Object tag;

    @Nullable
    public File file;
}
