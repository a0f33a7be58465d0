/*
 * Wraps a file path and derives its names, extension, MIME type and URI from the absolute path by
 * splitting at the last slash and the last dot. A fixed prefix marks the app's own files:
 * resolveFile adds it, getDisplayName strips it, and generateUniqueName builds a prefixed name
 * that does not yet exist in a target directory, using parseTrailingNumber to count up from any
 * number the name ends with.
 */
package app.blur.model;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MediaFile {
    private String filePrefix = "com.briderio.blurimagevideo_";
    private File file;

    public MediaFile(String aPath) {
        file = new File(aPath);
    }

    private String extractExtension(String aPath) {
        int extSeparatorIndex = aPath.lastIndexOf(".");
        if (extSeparatorIndex == -1) {
            return "";
        }
        return aPath.substring(extSeparatorIndex + 1);
    }

    /**
     * Returns 0 for an empty name, Integer.MIN_VALUE when the last character is not a digit, and
     * otherwise the value of at most nine trailing digits, which always fits an int; "clip12"
     * gives 12 and "clip007" gives 7.
     */
    private Integer parseTrailingNumber(String name) {
        Integer number = null;
        int nameLen = name.length();
        if (nameLen > 0) {
            boolean isTrailingDigitChar = Character.isDigit(name.charAt(nameLen - 1));
            if (isTrailingDigitChar) {
                int numDigits = 0;
                while (nameLen > 0 && numDigits < 9 &&
                        Character.isDigit(name.charAt(nameLen - 1))) {
                    numDigits++;
                    nameLen--;
                }
                number = Integer.valueOf(name.substring(nameLen));
            } else {
                return Integer.MIN_VALUE;
            }
        } else {
            return 0;
        }
        return number;
    }

    public void setExtension(String value) {
        // Only the text after the last dot is replaced, so "a.tar.gz" becomes "a.tar.mp4" for
        // "mp4", and a name without a dot gets the extension appended.
        file = new File(getParentPath(), getBaseName() + "." + value);
    }

    public boolean fileExists() {
        return file.exists();
    }

    public File resolveFile() {
        // Checks containment, not a leading match, so a name holding the prefix anywhere is used
        // unchanged.
        if (getFileName().contains(filePrefix)) {
            return new File(getParentPath(), getFileName());
        } else {
            return new File(getParentPath(), filePrefix + getFileName());
        }
    }

    public File getFile() {
        return this.file;
    }

    public String getExtension() {
        int extSeparatorIndex = file.getName().lastIndexOf(".");
        if (extSeparatorIndex == -1) {
            return "";
        }
        return file.getName().substring(extSeparatorIndex + 1);
    }

    public String getMimeType() {
        // Looked up in lower case; MimeTypeMap returns null for an extension it does not know.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension().toLowerCase());
    }

    public String getUriString() {
        return Uri.fromFile(file).toString();
    }

    public String getFileName() {
        return file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
    }

    public String getBaseName() {
        String fileName = getFileName();
        int extSeparatorIndex = fileName.lastIndexOf(".");
        if (extSeparatorIndex == -1) {
            return fileName;
        }
        return fileName.substring(0, extSeparatorIndex);
    }

    public String getDisplayName() {
        String fileName = getFileName();
        int extSeparatorIndex = fileName.lastIndexOf(".");
        if (extSeparatorIndex == -1) {
            return fileName.replace(filePrefix, "");
        }
        return fileName.substring(0, extSeparatorIndex).replace(filePrefix, "");
    }

    public String getParentName() {
        String parentPath = getParentPath();
        return parentPath.substring(getParentPath().lastIndexOf("/") + 1);
    }

    public String getParentPath() {
        return file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/"));
    }

    public String generateUniqueName(String aParent) {
        File pathFile = new File(aParent, getFileName());
        String path = pathFile.getAbsolutePath().replace(filePrefix, "");
        String name = null;
        String ext = extractExtension(new File(path).getName());
        boolean doesFileExist;
        if (ext.length() > 0) {
            name = this.getBaseName().replace(filePrefix, "");
        } else {
            name = this.getFileName().replace(filePrefix, "");
        }
        Integer number = null;
        number = parseTrailingNumber(name);
        int nameLen = 0;
        do {

            // A name ending in a number tries the next number first: "clip9" tries clip10, then
            // clip11. A name with none tries itself first, then "clip2", "clip3" and so on,
            // because number is 1 after the first pass and the next pass appends 2. Leading zeros
            // are kept: "clip007" becomes "clip008".
            if (number != Integer.MIN_VALUE) {
                // Replace the trailing number (if the name ends with it) by the next one
                nameLen = name.endsWith(String.valueOf(number)) ? String.valueOf(number).length() : 0;
                name = name.substring(0, name.length() - nameLen) + String.valueOf(number + 1);
            } else {
                // No trailing number: try the name as it is, later tries append a number
                number = 0;
                name = name.substring(0, name.length());
            }
            number += 1;
            String newName = null;
            if (ext.length() > 0) {
                newName = String.format("%s%s.%s", filePrefix, name, ext);
            } else {
                newName = String.format("%s%s", filePrefix, name);
            }
            File newFile = new File(aParent, newName);
            if (!newFile.exists()) {
                doesFileExist = false;
                path = newFile.getAbsolutePath();
            }else{
                doesFileExist=true;}

        } while (doesFileExist);

        // The loop ends only once a candidate is missing, and that candidate's prefixed absolute
        // path is what gets returned.
        return path;
    }
}
