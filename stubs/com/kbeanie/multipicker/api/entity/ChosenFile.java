// Stand-in for the kbeanie multipicker ChosenFile (not served on Maven Central).
package com.kbeanie.multipicker.api.entity;

/**
 * A picked file: the path of its local copy and the name it was picked under.
 */
public class ChosenFile {
    private String originalPath;
    private String displayName;

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
